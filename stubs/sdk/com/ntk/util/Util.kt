// Stand-in for the NVTK dashcam SDK's Util, written from this project's calls.
package com.ntk.util

import java.net.URI

object Util {
    /** Live stream of the dashcam at the rescue.dashcam address. */
    val movie_url: String
        get() = "rtsp://${URI(System.getProperty("rescue.dashcam", "http://192.168.1.254")).host}/xxx.mov"
}
