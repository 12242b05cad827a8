// Stand-in for uuzuche lib_zxing's ZXingLibrary, written from this project's calls.
package com.uuzuche.lib_zxing.activity

import android.content.Context
import com.uuzuche.lib_zxing.DisplayUtil

object ZXingLibrary {
    fun initDisplayOpinion(context: Context) {
        val metrics = context.resources.displayMetrics
        // Only the pixel sizes here; the library also stores the density and the dip sizes.
        DisplayUtil.screenWidthPx = metrics.widthPixels
        DisplayUtil.screenHeightPx = metrics.heightPixels
    }
}
