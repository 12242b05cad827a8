/*
 * Captures both sides of an ID card through the OCR library's camera screen, runs recognition on
 * each photo and builds an IdCard for the confirmation screen. Each tap on a side starts
 * CameraActivity, then suspends on the completable until onActivityResult completes it, and then
 * records that side's file or clears it. Once both files are set, next() runs by itself, and the
 * next button can also trigger it. next() starts front and back recognition together and waits for
 * both. It moves on to IdCardInfoActivity only when both results exist and the IdCard is not
 * flagged illegal.
 */
package com.tornevel.rescue.module.me.certification

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.baidu.ocr.sdk.model.IDCardParams
import com.baidu.ocr.ui.camera.CameraActivity
import com.baidu.ocr.ui.util.FileUtil
import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.asyncUI
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.loadFile
import com.tornevel.rescue.extension.recognizeIDCard
import com.tornevel.rescue.extension.takeLocalDateFromIdCardStyle
import com.tornevel.rescue.module.me.certification.dto.IdCard
import kotlinx.coroutines.CompletableDeferred
import org.jetbrains.anko.startActivity
import timber.log.Timber
import java.io.File

class TakePhotosActivity : BaseActivity() {

    // Completed from onActivityResult: Unit when a photo was taken, null otherwise
    var completable: CompletableDeferred<Unit?>? = null

    /**
     * Null until that side has a photo. A cancelled retake sets it back to null.
     */
    var frontSideFile: File? = null
    var backSideFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarDark()
        setContentView(R.layout.activity_take_photos)
        initView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // requestCode is not checked, so any result completes whichever completable takePhoto
        // created last.
        if (resultCode == Activity.RESULT_OK) {
            completable?.complete(Unit)
        } else {
            completable?.complete(null)
        }
    }

    private fun initView() {
        findViewById<ImageView>(R.id.backIv).setOnClickListener { finish() }

        findViewById<TextView>(R.id.nextTv).setOnClickListener {
            next()
        }

        findViewById<ImageView>(R.id.frontSideIv).setOnClickListener {
            takePhoto(true)
        }
        findViewById<ImageView>(R.id.backSideIv).setOnClickListener {
            takePhoto(false)
        }
    }

    private fun takePhoto(isFront: Boolean) = launchUI {
        // A fresh deferred for each capture makes the await below wait for this capture's result,
        // not for an earlier one.
        completable = CompletableDeferred()

        val contentType = if (isFront) "IDCardFront" else "IDCardBack"
        val fileName = if (isFront) FILE_FRONT_SIDE else FILE_BACK_SIDE

        val intent = Intent(this@TakePhotosActivity, CameraActivity::class.java).apply {
            putExtra(
                "outputFilePath",
                FileUtil.getImageFile(application, fileName).absolutePath
            )
            putExtra("contentType", contentType)
        }
        startActivityForResult(intent, 101)

        // Unit means RESULT_OK and the photo is taken from the path. Null, for example after a
        // cancel, clears this side.
        val file: File? = if (completable?.await() != null) {
            FileUtil.getImageFile(application, fileName)
        } else {
            null
        }
        if (isFront) {
            findViewById<ImageView>(R.id.frontSideIv).loadFile(file)
            frontSideFile = file
        } else {
            findViewById<ImageView>(R.id.backSideIv).loadFile(file)
            backSideFile = file
        }

        checkFiles()
    }

    /**
     * The result is null when the OCR instance or the recognition yields null, because of the safe
     * calls. next() treats null as a failure.
     */
    private fun ocr(isFrontSide: Boolean) = asyncUI {
        val param = IDCardParams().apply {
            setImageFile(if (isFrontSide) frontSideFile else backSideFile)
            setIdCardSide(if (isFrontSide) "front" else "back")
        }

        App.getInstance().getOcr().await()
            ?.recognizeIDCard(param)
            ?.await()
    }

    /**
     * Lets the flow advance by itself once the second side has been captured, without pressing
     * next.
     */
    private fun checkFiles() {
        if (frontSideFile != null && backSideFile != null) {
            next()
        }
    }

    private fun next() = launchUI(true) {
        // A missing side shows a toast and stops before any recognition runs.
        if (frontSideFile == null) {
            App.toast("请拍摄身份证正面照片")
            return@launchUI
        }
        if (backSideFile == null) {
            App.toast("请拍摄身份证反面照片")
            return@launchUI
        }

        // Both recognitions are started before either is awaited, so the front and back are
        // processed at the same time.
        val frontResultAsync = ocr(true)
        val backResultAsync = ocr(false)

        val frontResult = frontResultAsync.await()
        val backResult = backResultAsync.await()

        if (frontResult != null && backResult != null) {
            // The name and number come from the front, the authority and both validity dates come
            // from the back, and the image path is the front photo.
            val idCard = IdCard(
                frontResult.name.words,
                frontResult.idNumber.words,
                backResult.issueAuthority.words,
                backResult.signDate.words.takeLocalDateFromIdCardStyle(),
                backResult.expiryDate.words.takeLocalDateFromIdCardStyle(),
                frontSideFile!!.absolutePath
            )
            Timber.i("idCard result = $idCard")
            // When the card is rejected, the user stays on this screen with both photos kept and
            // can retake either side.
            if (idCard.illegal) {
                App.toast("数据解析失败，请重新拍摄")
                return@launchUI
            }

            // Finishing keeps back navigation from the info screen from returning here.
            startActivity<IdCardInfoActivity>(IdCardInfoActivity.KEY to idCard)
            finish()
        } else {
            // Reached when either side's recognition returns null.
            App.toast("解析失败")
        }
    }

    companion object {
        /**
         * Each side has one fixed name, used both for the camera's output path and for reading the
         * photo back.
         */
        const val FILE_FRONT_SIDE = "idCardFrontSide"
        const val FILE_BACK_SIDE = "idCardBackSide"
    }
}
