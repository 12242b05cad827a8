/*
 * Lets the user register a vehicle, optionally filling its form by photographing a drive card and
 * running OCR on the picture. A photo button starts the camera screen, suspends on a deferred that
 * onActivityResult completes, then sends the saved image to OCR and copies the recognised fields
 * into the form. The `file` field carries a successfully scanned image from that step to
 * createVehicle, which uploads it, creates the vehicle, verifies it with the uploaded image, and
 * stores the result. The awaitData extension turns each server reply into its data or throws, so a
 * failed request stops the remaining steps of the coroutine.
 */
package com.tornevel.rescue.module.vehicle

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.baidu.ocr.sdk.model.OcrRequestParams
import com.baidu.ocr.sdk.model.OcrResponseResult
import com.baidu.ocr.ui.camera.CameraActivity
import com.baidu.ocr.ui.util.FileUtil
import com.google.gson.Gson
import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.emptyToNull
import com.tornevel.rescue.extension.getStatement
import com.tornevel.rescue.extension.getTextValue
import com.tornevel.rescue.extension.isPlate
import com.tornevel.rescue.extension.loadFile
import com.tornevel.rescue.extension.recognizeDriveCard
import com.tornevel.rescue.extension.singleClick
import com.tornevel.rescue.module.rescue.RescueActivateFlow
import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.TornevelHttpResult
import com.tornevel.rescue.network.dto.Vehicle
import com.tornevel.rescue.network.rescue.DriveCardOcr
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.store.UserStore
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import timber.log.Timber
import java.io.File

class CreateAndCertifyVehicleActivity : BaseActivity() {

    /**
     * One picker instance is reused by every date dialog and by the OCR step, so it keeps the last
     * chosen or scanned date; maxDate blocks future dates.
     */
    private val datePicker by lazy {
        DatePicker(this).also { datePicker ->
            datePicker.maxDate = System.currentTimeMillis()
        }
    }

    /**
     * Created anew before each camera launch and completed by onActivityResult: Unit on RESULT_OK,
     * null otherwise.
     */
    private var completable: CompletableDeferred<Unit?>? = null
    /**
     * Set only after OCR recognises a drive card; a non-null value makes createVehicle upload and
     * verify with this image.
     */
    private var file: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_and_certify_vehicle)
        initView()
    }

    /**
     * The request code is not checked, so any returning activity completes the pending deferred;
     * completing one that has already finished has no effect.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            completable?.complete(Unit)
        } else {
            completable?.complete(null)
        }
    }

    private fun initView() {
        findViewById<ImageView>(R.id.backIv).singleClick {
            finish()
        }
        findViewById<ImageView>(R.id.photoIv).singleClick {
            takePhoto()
        }
        findViewById<TextView>(R.id.certifyTv).singleClick {
            takePhoto()
        }
        findViewById<TextView>(R.id.dateTv).setOnClickListener {
            chooseDate()
        }
        findViewById<Button>(R.id.okBtn).singleClick {
            createVehicle()
        }
    }

    private fun chooseDate() {
        MaterialDialog.Builder(this)
            .customView(datePicker, false)
            .positiveText("确定")
            .negativeText("取消")
            .onPositive { dialog, which ->
                findViewById<TextView>(R.id.dateTv).text = datePicker.getStatement()
            }
            .build()
            .show()
    }

    private fun takePhoto() = launchUI(true) {
        // Must be assigned before startActivityForResult so that the result callback has a
        // deferred to complete.
        completable = CompletableDeferred()
        val intent = Intent(this@CreateAndCertifyVehicleActivity, CameraActivity::class.java)
        val driveFile = FileUtil.getImageFile(application, FILE_DRIVE_CARD)
        intent.putExtra(CameraActivity.KEY_OUTPUT_FILE_PATH, driveFile.absolutePath)
        intent.putExtra(CameraActivity.KEY_CONTENT_TYPE, "general")
        startActivityForResult(intent, 101)
        // A cancelled capture yields null here, which skips OCR and leads insertOcrInfo to its
        // failure branch.
        val photoFile = completable?.await()?.let {
            FileUtil.getImageFile(application, FILE_DRIVE_CARD)
        }
        findViewById<ImageView>(R.id.photoIv).loadFile(photoFile)
        val ocrInfo = photoFile?.let { file ->
            val params = OcrRequestParams()
            params.setImageFile(file)
            // If the OCR engine resolves to null, ocrInfo stays null and is handled like a failed
            // recognition.
            val ocr = App.getInstance().getOcr().await()
            ocr?.recognizeDriveCard(params)?.await()
        }
        insertOcrInfo(ocrInfo, photoFile)
    }

    private fun insertOcrInfo(info: OcrResponseResult?, file: File?) {
        // The raw JSON of the OCR reply is parsed into DriveCardOcr; a null reply or missing
        // wordsResult goes to the failure branch below.
        val driveCardOcr = info?.let { Gson().fromJson(info.jsonRes, DriveCardOcr::class.java) }
        driveCardOcr
            ?.wordsResult
            ?.also { wordsResult ->
                findViewById<TextView>(R.id.certifyTv).text = "已扫描"
                this@CreateAndCertifyVehicleActivity.file = file
                findViewById<EditText>(R.id.plateEt).setText(wordsResult.plate.words)
                findViewById<EditText>(R.id.vinEt).setText(wordsResult.vin.words)
                findViewById<EditText>(R.id.engineEt).setText(wordsResult.engine.words)
                // Only a date made entirely of digits is applied; any other text leaves the picker
                // and the date label unchanged.
                wordsResult.date.words
                    .toIntOrNull()
                    ?.let { dateInt ->
                        val day = dateInt % 100
                        // For 20190315 the steps give day 15, month 3 - 1 = 2 (the picker counts
                        // months from zero) and year 2019.
                        val month = dateInt / 100 % 100 - 1
                        val year = dateInt / 100 / 100
                        datePicker.updateDate(year, month, day)
                        findViewById<TextView>(R.id.dateTv).text = datePicker.getStatement()
                    }
            }
            ?: run {
                // A failed capture has replaced the scanned image at the same path, so it is no
                // longer kept for upload.
                if (file != null) this@CreateAndCertifyVehicleActivity.file = null
                App.toast("识别失败")
            }
    }

    /**
     * Each awaitData call below throws on failure, so an upload or create error ends the coroutine
     * before the binding is saved or the screen closes.
     */
    private fun createVehicle() = launchUI {
        val plate = findViewById<EditText>(R.id.plateEt).getTextValue()
        if (!plate.isPlate()) {
            App.toast("请输入真实的车牌号")
            return@launchUI
        }
        // The image is uploaded before the vehicle exists; with no scanned file the URL stays null
        // and verification is skipped.
        val drivingUrl = file
            ?.let {
                RescueService
                    .uploadDriveCard(it)
                    .awaitData(FailAttitude.TOAST)
                    .url
            }
        val vin = findViewById<EditText>(R.id.vinEt).getTextValue().emptyToNull()
        val engine = findViewById<EditText>(R.id.engineEt).getTextValue().emptyToNull()
        // The date comes from the label text, so it is whatever was last chosen in the dialog or
        // filled in by OCR.
        val date = findViewById<TextView>(R.id.dateTv).text.toString().emptyToNull()
        val vehicle = RescueService
            .createVehicle(plate, vin, engine, date)
            .awaitData(FailAttitude.TOAST)

        // When verification runs, its returned vehicle replaces the created one for storage.
        val driveCardVerify = if (!drivingUrl.isNullOrEmpty()) {
            RescueService
                .verifyVehicle(
                    vehicle.vehicleId,
                    drivingUrl,
                    1
                )
                .awaitData(FailAttitude.TOAST)
        } else {
            vehicle
        }
        UserStore.loadBinding().apply {
            // Replaces any stored vehicles with a one-item list holding just this vehicle.
            vehicles = mutableListOf(driveCardVerify)
            UserStore.saveBinding(this)
        }
        RescueActivateFlow.flowToNext(this@CreateAndCertifyVehicleActivity, true)
        finish()
    }

    companion object {
        const val FILE_DRIVE_CARD = "driveCard"
    }
}

/**
 * Awaits the request and returns its data; on failure signs out when unauthorized,
 * otherwise reacts according to [attitude].
 */
private suspend inline fun <reified T : Any> Deferred<TornevelHttpResult<T>>.awaitData(attitude: FailAttitude): T {
    val result = await()
    if (result.success) {
        return result.data
    }
    // Checked before attitude, so an unauthorized reply signs the user out whichever attitude is
    // passed.
    if (result.unauthorized) {
        App.signout()
        throw Exception(result.message)
    }
    return when (attitude) {
        FailAttitude.LOG -> {
            Timber.i(result.message)
            throw Exception(result.message)
        }
        FailAttitude.TOAST -> {
            App.toast(result.message)
            throw Exception(result.message)
        }
        // Returns a fresh T made by reflection through its no-argument constructor instead of
        // throwing.
        FailAttitude.IGNORE -> T::class.java.newInstance()
        // Throws without logging or a toast.
        FailAttitude.NULL -> throw Exception(result.message)
    }
}
