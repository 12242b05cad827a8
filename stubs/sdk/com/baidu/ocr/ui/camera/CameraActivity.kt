// Stand-in for the Baidu OCR UI module's CameraActivity, written from this project's calls.
// "Taking" a picture copies the picture named by the setting rescue.camera.picture.<contentType>
// or rescue.camera.picture, with its ".json" sidecar (what the picture shows), to the output path.
package com.baidu.ocr.ui.camera

import android.app.Activity
import android.os.Bundle
import java.io.File

class CameraActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val output = intent.getStringExtra(KEY_OUTPUT_FILE_PATH)?.let(::File)
        val contentType = intent.getStringExtra(KEY_CONTENT_TYPE)
        val picture = (System.getProperty("$PICTURE.$contentType") ?: System.getProperty(PICTURE))?.let(::File)
        if (output == null || picture == null || !picture.isFile) {
            setResult(RESULT_CANCELED)
        } else {
            picture.copyTo(output, overwrite = true)
            val seen = File(picture.path + ".json")
            val outputSeen = File(output.path + ".json")
            if (seen.isFile) seen.copyTo(outputSeen, overwrite = true) else outputSeen.delete()
            setResult(RESULT_OK)
        }
        finish()
    }

    companion object {
        const val KEY_OUTPUT_FILE_PATH = "outputFilePath"
        const val KEY_CONTENT_TYPE = "contentType"
        const val CONTENT_TYPE_GENERAL = "general"
        private const val PICTURE = "rescue.camera.picture"
    }
}
