// Stand-in for libVLC's org.videolan.libvlc.LibVLC: the engine instance; keeps its options.
package org.videolan.libvlc

import android.content.Context

class LibVLC(context: Context, val options: List<String>) {
    var isReleased = false
        private set

    fun release() {
        isReleased = true
    }
}
