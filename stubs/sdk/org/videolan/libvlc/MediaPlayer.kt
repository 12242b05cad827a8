// Stand-in for libVLC's org.videolan.libvlc.MediaPlayer: keeps the media, aspect ratio and play
// state it is given; it decodes and renders nothing.
package org.videolan.libvlc

class MediaPlayer(val libVLC: LibVLC) {
    private var currentMedia: Media? = null
    private var currentAspectRatio: String? = null

    val vlcVout = VLCVout()
    val media: Media? get() = currentMedia
    val aspectRatio: String? get() = currentAspectRatio
    var isPlaying = false
        private set
    var isReleased = false
        private set

    fun setMedia(media: Media?) {
        currentMedia = media
        isPlaying = false
    }

    /** "width:height", or null for the media's own ratio. */
    fun setAspectRatio(aspect: String?) {
        currentAspectRatio = aspect
    }

    /** Plays when a media is set and the player is not released. */
    fun play() {
        // Turns true at once here; libVLC reports playing only once playback has started.
        isPlaying = currentMedia != null && !isReleased
    }

    fun pause() {
        isPlaying = false
    }

    fun release() {
        isPlaying = false
        isReleased = true
        vlcVout.detachViews()
    }
}
