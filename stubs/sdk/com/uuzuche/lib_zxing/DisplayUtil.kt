// Stand-in for uuzuche lib_zxing's DisplayUtil, written from this project's calls.
// ZXingLibrary.initDisplayOpinion fills it from the display metrics.
package com.uuzuche.lib_zxing

object DisplayUtil {
    @JvmField
    var screenWidthPx = 0

    @JvmField
    var screenHeightPx = 0
}
