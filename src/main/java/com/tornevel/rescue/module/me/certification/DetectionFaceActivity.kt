/*
 * Runs the face step of certification. A button tap sets up the face SDK and starts
 * FaceLivenessExpActivity for a result. The returned base64 face image is written to a file and
 * compared by RescueService with the ID card photo from the IdCard extra. On a match, the profile
 * is resubmitted with the card's name and number, cached in UserStore, and CertifyResultActivity
 * opens with true. A missing image or a failed match opens it with false. Every path through
 * compare finishes this activity.
 */
package com.tornevel.rescue.module.me.certification

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Base64

import com.baidu.idl.face.platform.FaceSDKManager
import com.baidu.idl.face.platform.utils.Base64Utils
import com.baidu.ocr.ui.util.FileUtil
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.module.me.certification.dto.IdCard
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.network.wait
import com.tornevel.rescue.store.UserStore

import java.io.File
import java.io.FileOutputStream

import kotlinx.android.synthetic.main.activity_detection_face.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

import timber.log.Timber

class DetectionFaceActivity : BaseActivity() {
    companion object {
        /**
         * Checked in onActivityResult so that results from other launches are ignored.
         */
        private const val REQUEST_CODE = 101
        const val KEY_ID_CARD = "idCard"
    }

    /**
     * Cast on first access, so the caller must put an IdCard under KEY_ID_CARD. Its filePath, name
     * and idNumber are all used in compare.
     */
    private val idCard by lazy { intent.getSerializableExtra(KEY_ID_CARD) as IdCard }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detection_face)
        backIv.setOnClickListener { finish() }
        readyBtn.setOnClickListener {
            // Initialisation runs again on every tap, and it must come before the config below and
            // before the liveness screen starts.
            FaceSDKManager.getInstance()
                    .initialize(this, "tornevel-aiface-face-android", "idl-license.face-android")
            // Takes the SDK's current config, changes it in place with apply, and assigns it back
            // before the liveness screen reads it.
            FaceSDKManager.getInstance().faceConfig = FaceSDKManager.getInstance().faceConfig.apply {
                //--------------------动作活体总开关-------------------
                // 不启用任何动作活体
                livenessTypeList = listOf()
                //--------------------随机动作活体设置-------------------
                // 是否开启随机动作：true开启，false不开启
                setLivenessRandom(false)
                //--------------------质量检测开关-------------------
                // 模糊度范围 (0-1)
                blurnessValue = 0.5f
                // 光照范围 (0-255)
                brightnessValue = 40F
                // 裁剪人脸图片大小
                cropFaceValue = 400
                // 头部俯仰角阈值
                headPitchValue = 10
                // 头部翻滚角阈值
                headRollValue = 10
                // 头部偏航角阈值
                headYawValue = 10
                // 最小人脸检测
                minFaceSize = 200
                // 可检测到人脸的阈值
                notFaceValue = 0.6f
                // 遮挡范围 (0-1)
                occlusionValue = 0.5f
                // 是否开启质量检测
                checkFaceQuality = true

                faceDecodeNumberOfThreads = 2
                // 开启提示音
                sound = true
            }
            // The captured image comes back through onActivityResult under REQUEST_CODE.
            startActivityForResult<FaceLivenessExpActivity>(REQUEST_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or unrelated result returns early and leaves the user on this screen, so
        // they can tap again.
        if (resultCode != Activity.RESULT_OK || requestCode != REQUEST_CODE) return
        // FaceLivenessExpActivity puts the best image under this key. The value is null if the
        // extra is absent.
        val faceBase64 = data?.getStringExtra("commonKey")
        Timber.i("receive face $faceBase64")
        compare(faceBase64)
    }

    /**
     * The steps run in order inside launchUI, and each service call is awaited with wait(). The
     * profile is therefore only changed after a successful comparison.
     */
    private fun compare(faceBase64: String?) = launchUI(true) {
        // No image means no face was captured. This counts as failure without any server call.
        if (faceBase64 == null) {
            startActivity<CertifyResultActivity>(CertifyResultActivity.KEY to false)
            finish()
            return@launchUI
        }
        val faceFile = saveBase64ToFile(faceBase64)
        val idCardCertify = RescueService.faceCompare(faceFile, File(idCard.filePath)).wait()
        // Comparing with != true makes both false and a null result count as a failed match.
        if (idCardCertify.result != true) {
            startActivity<CertifyResultActivity>(CertifyResultActivity.KEY to false)
            finish()
            return@launchUI
        }
        // The stored profile supplies the fields this step doesn't change, so they are resent as
        // they are. A missing card name or number is sent as an empty string.
        val userInfo = UserStore.loadUserInfo()
        val newUserInfo = RescueService.modifyUserinfo(realName = idCard.name ?: ""
                , nickName = userInfo.nickName, gender = userInfo.sex, birthday = userInfo.birthday
                , avatar = userInfo.avatar, idCard = idCard.idNumber ?: "", mobile = userInfo.mobile).wait()
        // The profile returned by the server replaces the cached one, so later reads see the
        // certified name and ID number.
        UserStore.saveUserInfo(newUserInfo)
        startActivity<CertifyResultActivity>(CertifyResultActivity.KEY to true)
        finish()
    }

    private fun saveBase64ToFile(faceBase64: String): File {
        // The file name is fixed, so each attempt overwrites the previous image.
        val outputFile: File = FileUtil.getImageFile(this, "liveBest")
        if (!outputFile.exists()) {
            outputFile.createNewFile()
        }
        // The whole image is decoded into memory first. FileOutputStream then replaces any earlier
        // content of the file.
        val decodedString: ByteArray = Base64Utils.decode(faceBase64, Base64.DEFAULT)
        val fos = FileOutputStream(outputFile)
        fos.write(decodedString)
        fos.flush()
        fos.close()

        return outputFile
    }
}
