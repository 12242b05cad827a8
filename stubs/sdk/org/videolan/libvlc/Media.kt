// Stand-in for libVLC's org.videolan.libvlc.Media: the address of what to play.
package org.videolan.libvlc

import android.net.Uri

class Media(val libVLC: LibVLC, val uri: Uri)
