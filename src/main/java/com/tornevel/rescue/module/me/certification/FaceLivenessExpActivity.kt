/*
 * Extends the SDK's liveness screen so that the captured face image is handed back to its caller.
 * After the parent's handling, the code continues only for an OK status with mIsCompletion set.
 * Timeouts are logged and other statuses are ignored, which leaves the screen open. The
 * "bestImage0" entry is returned as the "commonKey" extra with RESULT_OK.
 */
package com.tornevel.rescue.module.me.certification

import android.app.Activity
import android.content.Intent

import com.baidu.idl.face.platform.FaceStatusEnum
import com.baidu.idl.face.platform.ui.FaceLivenessActivity

import timber.log.Timber

class FaceLivenessExpActivity : FaceLivenessActivity() {
    override fun onLivenessCompletion(status: FaceStatusEnum, message: String, base64ImageMap: HashMap<String, String>?) {
        super.onLivenessCompletion(status, message, base64ImageMap)
        if (status == FaceStatusEnum.OK && mIsCompletion) {
            Timber.i("活体检测: 检测成功")
        } else if (status == FaceStatusEnum.Error_DetectTimeout || status == FaceStatusEnum.Error_LivenessTimeout
                || status == FaceStatusEnum.Error_Timeout) {
            Timber.i("活体检测: 采集超时")
            return
        } else {
            return
        }
        // If the map or its entry is missing, no result is set and the screen stays open.
        base64ImageMap?.get("bestImage0")?.let {
            val intent = Intent()
            intent.putExtra("commonKey", it)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }
}
