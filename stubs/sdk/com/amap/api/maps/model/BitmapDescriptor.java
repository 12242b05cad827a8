// Stand-in for AMap's com.amap.api.maps.model.BitmapDescriptor: the icon image given to a marker or
// location style, as a bitmap or a drawable resource id.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** The bitmap given, or null when made from a resource. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The drawable resource id given, or 0 when made from a bitmap. */
    public int getResourceId() {
        return resourceId;
    }
}
