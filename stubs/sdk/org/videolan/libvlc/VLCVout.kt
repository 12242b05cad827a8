// Stand-in for libVLC's video output of a MediaPlayer: keeps the surface, window size and whether
// the views are attached. Nothing is drawn.
package org.videolan.libvlc

import android.view.Surface
import android.view.SurfaceHolder

class VLCVout internal constructor() {
    var videoSurface: Surface? = null
        private set
    var surfaceHolder: SurfaceHolder? = null
        private set
    var windowWidth = 0
        private set
    var windowHeight = 0
        private set
    var viewsAttached = false
        private set

    fun setVideoSurface(surface: Surface?, holder: SurfaceHolder?) {
        videoSurface = surface
        surfaceHolder = holder
    }

    fun setWindowSize(width: Int, height: Int) {
        windowWidth = width
        windowHeight = height
    }

    /**
     * Unchecked here; libVLC throws when no video surface is set.
     */
    fun attachViews() {
        viewsAttached = true
    }

    internal fun detachViews() {
        viewsAttached = false
    }
}
