/*
 * Lets the user photograph a vehicle's driving licence, recognize its plate, VIN, engine number
 * and registration date, correct them, and submit them to certify the vehicle passed in the
 * intent. takePhoto opens the camera and suspends on a CompletableDeferred that onActivityResult
 * completes. The saved image then goes to OCR, and insertOcrInfo fills and unlocks the form.
 * certify validates the fields and uploads the image stored under the same file name. It then
 * updates the vehicle on the server, refreshes the locally stored binding and hands over to
 * RescueActivateFlow.
 */
package com.tornevel.rescue.module.vehicle

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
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
import com.tornevel.rescue.extension.getStatement
import com.tornevel.rescue.extension.isEngine
import com.tornevel.rescue.extension.isPlate
import com.tornevel.rescue.extension.isVin
import com.tornevel.rescue.extension.loadFile
import com.tornevel.rescue.extension.recognizeDriveCard
import com.tornevel.rescue.module.main.MainActivity
import com.tornevel.rescue.module.rescue.RescueActivateFlow
import com.tornevel.rescue.network.dto.Vehicle
import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.wait
import com.tornevel.rescue.network.rescue.DriveCardOcr
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.store.UserStore
import kotlinx.coroutines.CompletableDeferred
import org.jetbrains.anko.startActivity

class CertifyVehicleActivity : BaseActivity() {
    companion object {
        private const val KEY_VEHICLE = "vehicle"

        /**
         * The vehicle travels as a serializable extra under KEY_VEHICLE, and onCreate reads it
         * back with a safe cast, so a missing extra leaves vehicle null.
         */
        fun start(context: Context, vehicle: Vehicle?) {
            context.startActivity<CertifyVehicleActivity>(KEY_VEHICLE to vehicle)
        }

        /**
         * One file name is shared by the camera output, the OCR input and the upload in certify,
         * so all three steps act on the same image.
         */
        const val FILE_DRIVE_CARD = "driveCard"
    }

    private var vehicle: Vehicle? = null
    /**
     * One picker is shared by the OCR fill and the date dialog, so a date set from OCR is already
     * selected when the dialog opens; maxDate rules out future dates.
     */
    private val datePicker by lazy {
        DatePicker(this).apply { maxDate = System.currentTimeMillis() }
    }

    /**
     * Bridges startActivityForResult into a coroutine: takePhoto replaces it before opening the
     * camera, and onActivityResult completes it with Unit on RESULT_OK or with null otherwise.
     */
    private var completable: CompletableDeferred<Unit?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarDark()
        setContentView(R.layout.activity_certify_vehicle)
        vehicle = intent.getSerializableExtra(KEY_VEHICLE) as? Vehicle
        initView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code is not checked, so any result completes the pending deferred.
        if (resultCode == Activity.RESULT_OK) {
            completable?.complete(Unit)
        } else {
            completable?.complete(null)
        }
    }

    private fun initView() {
        // The title text is changed only for a vehicle that already has a plate number.
        if (vehicle?.plateNum != null) {
            val titleTv = findViewById<TextView>(R.id.titleTv)
            titleTv.text = "认证车辆"
        }
        val backIv = findViewById<ImageView>(R.id.backIv)
        backIv.setOnClickListener { finish() }

        val dateTv = findViewById<TextView>(R.id.dateTv)
        dateTv.setOnClickListener {
            chooseDate()
        }
        val photoIv = findViewById<ImageView>(R.id.photoIv)
        photoIv.setOnClickListener {
            takePhoto()
        }
        val okBtn = findViewById<Button>(R.id.okBtn)
        okBtn.setOnClickListener { certify() }

        val skipTv = findViewById<TextView>(R.id.skipTv)
        // Skipping goes straight to the main screen without certifying.
        skipTv.setOnClickListener {
            startActivity<MainActivity>()
            finish()
        }
    }

    private fun takePhoto() = launchUI(true) {
        // The deferred is created before the camera starts, so the result callback always has
        // something to complete.
        completable = CompletableDeferred()
        val intent = Intent(this@CertifyVehicleActivity, CameraActivity::class.java)
        val file = FileUtil.getImageFile(application, FILE_DRIVE_CARD)
        intent.putExtra(CameraActivity.KEY_OUTPUT_FILE_PATH, file.absolutePath)
        intent.putExtra(
            CameraActivity.KEY_CONTENT_TYPE,
            CameraActivity.CONTENT_TYPE_GENERAL
        )
        startActivityForResult(intent, 101)

        val result = completable?.await()
        // A cancelled camera gives null here, so no image is loaded and no OCR runs, and
        // insertOcrInfo then shows the failure toast.
        val drivingCard = result?.run { FileUtil.getImageFile(application, FILE_DRIVE_CARD) }
        findViewById<ImageView>(R.id.photoIv).loadFile(drivingCard)
        val ocrDeferred =
            if (drivingCard == null) null else {
                val params = OcrRequestParams()
                params.setImageFile(drivingCard)
                // If the OCR client resolves to null, ocrDeferred is null and recognition counts
                // as failed.
                App.getInstance().getOcr().await()?.recognizeDriveCard(params)
            }
        val rst = ocrDeferred?.await()
        insertOcrInfo(rst)
    }

    private fun insertOcrInfo(rst: OcrResponseResult?) {
        // The raw JSON is parsed into DriveCardOcr; a null response or missing wordsResult both
        // stop here with a toast.
        val result = rst?.let { Gson().fromJson(it.jsonRes, DriveCardOcr::class.java) }?.wordsResult
        if (result == null) {
            App.toast("识别失败")
            return
        }
        findViewById<ConstraintLayout>(R.id.infoGroup).visibility = View.VISIBLE
        // The inputs and the submit button are enabled only after a recognition succeeds.
        findViewById<EditText>(R.id.plateEt).isEnabled = true
        findViewById<EditText>(R.id.vinEt).isEnabled = true
        findViewById<EditText>(R.id.engineEt).isEnabled = true
        findViewById<TextView>(R.id.dateTv).isEnabled = true
        findViewById<Button>(R.id.okBtn).isEnabled = true
        findViewById<EditText>(R.id.plateEt).setText(result.plate.words)
        findViewById<EditText>(R.id.vinEt).setText(result.vin.words)
        findViewById<EditText>(R.id.engineEt).setText(result.engine.words)
        // the registration date is read as a yyyyMMdd number
        result.date.words.toIntOrNull()?.let {
            val day = it % 100
            val month = (it / 100) % 100 - 1
            val year = it / 10000
            datePicker.updateDate(year, month, day)
            findViewById<TextView>(R.id.dateTv).text = datePicker.getStatement()
        }
    }

    private fun chooseDate() {
        // Only the positive button copies the picker into dateTv; cancelling keeps the old text
        // even though the picker itself may have changed.
        MaterialDialog.Builder(this).customView(datePicker, false)
            .positiveText("确定").negativeText("取消").onPositive { _, _ ->
                findViewById<TextView>(R.id.dateTv).text = datePicker.getStatement()
            }.build().show()
    }

    private fun certify() = launchUI(true) {
        // Checks run in order: plate, VIN, engine, then date. The first failure shows a toast and
        // ends the coroutine.
        val plate = findViewById<EditText>(R.id.plateEt).text.toString().trim()
        if (!plate.isPlate()) {
            App.toast("请输入真实的车牌号")
            return@launchUI
        }
        val vin = findViewById<EditText>(R.id.vinEt).text.toString().trim()
        if (!vin.isVin()) {
            App.toast("请输入真实的车架号")
            return@launchUI
        }
        val engine = findViewById<EditText>(R.id.engineEt).text.toString().trim()
        if (!engine.isEngine()) {
            App.toast("请输入真实的发动机号")
            return@launchUI
        }
        val date = findViewById<TextView>(R.id.dateTv).text.toString().trim()
        // dateTv is filled only by OCR or by the dialog, so empty text means no date was ever set.
        if (date.isEmpty()) {
            App.toast("请选择注册日期")
            return@launchUI
        }
        val file = FileUtil.getImageFile(application, FILE_DRIVE_CARD)
        val fileDeferred = RescueService.uploadDriveCard(file)
        // The URL returned by the upload is sent with the vehicle update.
        val fileUrl = fileDeferred.wait(FailAttitude.TOAST).url

        val deferred =
            RescueService.updateVehicleWhenCertify(
                this@CertifyVehicleActivity.vehicle!!.vehicleId,
                plate,
                vin,
                engine,
                date,
                1,
                1,
                fileUrl
            )
        // The server's vehicle takes its carModel from the local vehicle before it is stored.
        val vehicle = deferred.wait(FailAttitude.TOAST).apply { carModel = this@CertifyVehicleActivity.vehicle!!.carModel }
        val binding = UserStore.loadBinding()
        // Any entry with the same vehicleId is removed and the new one is put first, so the
        // certified vehicle appears once and at the head of the list.
        binding.vehicles!!.removeAll { it.vehicleId == this@CertifyVehicleActivity.vehicle!!.vehicleId }
        binding.vehicles!!.add(0, vehicle)
        UserStore.saveBinding(binding)
        App.toast("认证成功")
        RescueActivateFlow.flowToNext(this@CertifyVehicleActivity)
        finish()
    }
}
