// Stand-in for theartofdev Android-Image-Cropper's crop screen, written from this project's calls.
// It cuts the centre of the image to the aspect ratio asked for (1:1: the centre square) and
// answers a PNG in the cache folder, or CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE when it cannot.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.File
import java.io.IOException

class CropImageActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // outMimeType stays null when the data is no image (Robolectric's legacy graphics still
            // answers a blank bitmap then).
            val options = BitmapFactory.Options()
            val source = intent.data?.let { uri -> contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) } }
                ?.takeIf { options.outMimeType != null } ?: throw IOException("cannot read image ${intent.data}")
            val aspectX = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 1)
            val aspectY = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1)
            val width = minOf(source.width, source.height * aspectX / aspectY)
            val height = width * aspectY / aspectX
            val cropped = Bitmap.createBitmap(source, (source.width - width) / 2, (source.height - height) / 2, width, height)
            val output = File(cacheDir, "cropped_${System.currentTimeMillis()}.png")
            // Always PNG here; the library saves JPEG unless another format is asked for.
            output.outputStream().use { cropped.compress(Bitmap.CompressFormat.PNG, 100, it) }
            setResult(RESULT_OK, Intent().putExtra(CropImage.EXTRA_URI, Uri.fromFile(output)))
        } catch (e: Exception) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, Intent().putExtra(CropImage.EXTRA_ERROR, e))
        }
        finish()
    }
}
