// Stand-in for AMap's com.amap.api.maps.CameraUpdate: either a camera position, or bounds to frame
// with paddings in pixels.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition cameraPosition;
    private final LatLngBounds bounds;
    private final int paddingLeft, paddingRight, paddingTop, paddingBottom;

    CameraUpdate(CameraPosition cameraPosition, LatLngBounds bounds, int left, int right, int top, int bottom) {
        this.cameraPosition = cameraPosition;
        this.bounds = bounds;
        paddingLeft = left;
        paddingRight = right;
        paddingTop = top;
        paddingBottom = bottom;
    }

    /** The position to move to, or null for a bounds update. */
    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** The bounds to frame, or null for a position update. */
    public LatLngBounds getBounds() {
        return bounds;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public int getPaddingRight() {
        return paddingRight;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    public int getPaddingBottom() {
        return paddingBottom;
    }
}
