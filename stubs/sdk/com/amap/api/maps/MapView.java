// Stand-in for AMap's com.amap.api.maps.MapView: a plain View holding one AMap that keeps what it is
// given; it draws no map.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
    private final AMap map = new AMap();
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AMap getMap() {
        return map;
    }

    /**
     * Empty in this stub. The AMap MapView has to get this call from its host to create its map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        destroyed = true;
    }

    /** Whether onDestroy was called, for a test to read. */
    public boolean isDestroyed() {
        return destroyed;
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
