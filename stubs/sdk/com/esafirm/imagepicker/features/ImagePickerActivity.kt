// Stand-in for esafirm ImagePicker's picker screen, written from this project's calls.
// It picks the picture named by the setting rescue.picker.picture, as a copy in the cache folder.
package com.esafirm.imagepicker.features

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import java.io.File

class ImagePickerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val picture = System.getProperty("rescue.picker.picture")?.let(::File)?.takeIf { it.isFile }
        if (picture == null) {
            setResult(RESULT_CANCELED)
        } else {
            val copy = picture.copyTo(File(cacheDir, picture.name), overwrite = true)
            setResult(RESULT_OK, Intent().putStringArrayListExtra(ImagePicker.EXTRA_IMAGES, arrayListOf(copy.path)))
        }
        finish()
    }
}
