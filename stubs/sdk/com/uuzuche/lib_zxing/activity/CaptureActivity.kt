// Stand-in for uuzuche lib_zxing's CaptureActivity (camera QR scanner), written from this
// project's calls. The "camera" sees the picture named by the setting rescue.scanner.picture; the
// code in it is decoded with zxing core. Result extras: "result_type" 1 with "result_string" on
// success, 2 on failure.
package com.uuzuche.lib_zxing.activity

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

class CaptureActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = try {
            // Answers at once from a picture file; the library keeps scanning the camera until it
            // reads a code.
            val bitmap = BitmapFactory.decodeFile(System.getProperty("rescue.scanner.picture"))
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
            MultiFormatReader().decode(image, mapOf(DecodeHintType.TRY_HARDER to true)).text
        } catch (e: Exception) {
            null
        }
        val result = Intent()
        if (text == null) {
            result.putExtra(RESULT_TYPE, RESULT_FAILED)
        } else {
            result.putExtra(RESULT_TYPE, RESULT_SUCCESS).putExtra(RESULT_STRING, text)
        }
        setResult(RESULT_OK, result)
        finish()
    }

    companion object {
        private const val RESULT_TYPE = "result_type"
        private const val RESULT_STRING = "result_string"
        private const val RESULT_SUCCESS = 1
        private const val RESULT_FAILED = 2
    }
}
