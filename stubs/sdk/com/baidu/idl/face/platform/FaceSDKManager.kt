// Stand-in for the Baidu face liveness SDK's FaceSDKManager, written from this project's calls.
package com.baidu.idl.face.platform

import android.content.Context

class FaceSDKManager private constructor() {
    var faceConfig = FaceConfig()

    /** There is no licence to check here. */
    fun initialize(context: Context, licenseId: String, licenseFileName: String) {}

    companion object {
        private val instance = FaceSDKManager()

        @JvmStatic
        fun getInstance(): FaceSDKManager = instance
    }
}
