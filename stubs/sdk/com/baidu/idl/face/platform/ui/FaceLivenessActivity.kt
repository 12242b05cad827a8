// Stand-in for the Baidu face liveness SDK's FaceLivenessActivity, written from this project's calls.
// Once created, the "camera" sees the picture named by the setting rescue.face.picture and reports
// it as the best image; without a picture no face is ever detected and it reports a timeout.
package com.baidu.idl.face.platform.ui

import android.app.Activity
import android.os.Bundle
import android.util.Base64
import android.widget.TextView
import com.baidu.idl.face.platform.FaceStatusEnum
import java.io.File

open class FaceLivenessActivity : Activity() {
    protected var mIsCompletion = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val status = TextView(this)
        setContentView(status)
        val picture = System.getProperty("rescue.face.picture")?.let(::File)?.takeIf { it.isFile }
        if (picture == null) {
            status.text = "no face detected"
            // Reported at once; the real SDK first looks through the camera until its timeout.
            onLivenessCompletion(FaceStatusEnum.Error_DetectTimeout, "no face detected", null)
        } else {
            status.text = "face captured"
            mIsCompletion = true
            val best = Base64.encodeToString(picture.readBytes(), Base64.NO_WRAP)
            onLivenessCompletion(FaceStatusEnum.OK, "face captured", hashMapOf("bestImage0" to best))
        }
    }

    open fun onLivenessCompletion(status: FaceStatusEnum, message: String, base64ImageMap: HashMap<String, String>?) {}
}
