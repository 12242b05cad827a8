// Stand-in for the Baidu face liveness SDK's FaceConfig, written from this project's calls.
// It only holds the values; the liveness stand-in has no camera to apply them to.
package com.baidu.idl.face.platform

class FaceConfig {
    var livenessTypeList: List<Any> = emptyList()
    private var livenessRandom = false
    var blurnessValue = 0f
    var brightnessValue = 0f
    var cropFaceValue = 0
    var headPitchValue = 0
    var headRollValue = 0
    var headYawValue = 0
    var minFaceSize = 0
    var notFaceValue = 0f
    var occlusionValue = 0f
    var checkFaceQuality = false
    var faceDecodeNumberOfThreads = 0
    var sound = false

    fun setLivenessRandom(random: Boolean) {
        livenessRandom = random
    }
}
