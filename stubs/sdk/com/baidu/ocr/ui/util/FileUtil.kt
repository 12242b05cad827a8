// Stand-in for the Baidu OCR UI module's FileUtil, written from this project's calls.
package com.baidu.ocr.ui.util

import android.content.Context
import java.io.File

object FileUtil {
    /** The file for [name] in the app's files folder. */
    fun getImageFile(context: Context, name: String): File = File(context.filesDir, name)
}
