/*
 * Edits the user's default bound vehicle. Fields are prefilled from the stored binding, the model
 * comes from a brand-chooser activity that returns a result, and the registration date comes from
 * a date picker. On confirm, the input is validated, sent to the rescue service, and the stored
 * vehicle list is rewritten. chosenYear, chosenMonth, chosenDay and chosenModel are written by the
 * prefill and the pickers and read on submit. A lazily built plate keyboard replaces soft input
 * for the plate field and takes part in back-key and touch handling.
 */
package com.tornevel.rescue.module.vehicle

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.DatePicker
import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.isPlate
import com.tornevel.rescue.extension.isVin
import com.tornevel.rescue.extension.loadUrl
import com.tornevel.rescue.module.vehicle.ui.VehicleTipDialog
import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.dto.Model
import com.tornevel.rescue.network.dto.Vehicle
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.network.rescue.VehicleModel
import com.tornevel.rescue.network.wait
import com.tornevel.rescue.store.UserStore
import com.transbit.platenumberkeyboard.KeyboardUtil
import kotlinx.android.synthetic.main.activity_modify_vehicle.*

class ModifyVehicleActivity : BaseActivity() {
    // Read once, on first access. If it is null, nothing is prefilled and submit returns silently
    // at the vehicleId check.
    private val vehicle: Vehicle? by lazy {
        UserStore.loadBinding().defaultVehicle
    }
    // Month is held 1-based (1 to 12), unlike the 0-based month used by DatePicker.
    private var chosenYear: Int? = null
    private var chosenMonth: Int? = null
    private var chosenDay: Int? = null
    private var chosenModel: Model? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarDark()
        setContentView(R.layout.activity_modify_vehicle)
        initView()
    }

    // Back hides the plate keyboard when it is showing and otherwise finishes. False is returned
    // for every key, back included.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (keyboardUtil.isShow){
                keyboardUtil.hideKeyboard()
            }else{
                finish()
            }
        }
        return false
    }

    // When the plate keyboard's handleTouchEvent returns true, the touch is not reported as an
    // auto-dismiss event.
    override fun isKeyboardAutoDismissEvent(event: MotionEvent): Boolean {
        return !keyboardUtil.handleTouchEvent(event)
    }

    // Plate number keyboard replaces the system soft input on plateNumEt
    private val keyboardUtil: KeyboardUtil by lazy {
        // Built on first use, such as a touch on plateNumEt or the back key, which comes after
        // setContentView, so plateNumEt exists.
        val keyboardUtil = KeyboardUtil(this, plateNumEt)
        keyboardUtil.hideSoftInputMethod()
        keyboardUtil
    }

    private fun modifyVehicle() = launchUI {
        val plateNum = plateNumEt.text.toString().trim()
        // Checks run as plate, then date, then VIN. The first failure shows a toast and stops the
        // submit.
        if (!plateNum.isPlate()) {
            App.toast("请输入正确的车牌号")
            return@launchUI
        }

        // The value sent is the label text, either the stored regDate or refreshDate's output. The
        // chosen fields only gate whether a date counts as chosen.
        val signupDate = signupDateTv.text.toString().trim()
        if (chosenYear == null || chosenMonth == null || chosenDay == null) {
            App.toast("请选择注册日期")
            return@launchUI
        }

        val vin = vinEt.text.toString().trim()
        // VIN is optional: a blank value passes, and only non-blank text must satisfy isVin.
        if (vin.isNotBlank() && !vin.isVin()) {
            App.toast("请输入真实的车架号")
            return@launchUI
        }

        val engineNum = engineNumEt.text.toString().trim()
        val vehicle = RescueService.updateVehicle(
                this@ModifyVehicleActivity.vehicle?.vehicleId ?: return@launchUI,
                chosenModel?.modelId,
                plateNum,
                vin,
                engineNum,
                signupDate
        ).wait(FailAttitude.TOAST)
        // The returned vehicle's carModel is replaced with the locally chosen model before it is
        // cached.
        vehicle.carModel = chosenModel
        App.toast("修改成功")
        with(UserStore.loadBinding()) {
            // Any entry with the same id is removed, the updated vehicle is inserted at index 0,
            // and the binding is saved.
            vehicles!!.removeAll { it.vehicleId == this@ModifyVehicleActivity.vehicle!!.vehicleId }
            vehicles!!.add(0, vehicle)
            UserStore.saveBinding(this)
        }
        finish()
    }

    private fun initView() = launchUI {
        insertVehicleToViews()

        backIv.setOnClickListener { finish() }

        brandTextGroup.setOnClickListener {
            chooseVehicleModel()
        }
        brandLogoIv.setOnClickListener {
            chooseVehicleModel()
        }

        signupDateTv.setOnClickListener {
            chooseDate()
        }

        confirmBtn.setOnClickListener {
            modifyVehicle()
        }

        explainIv.setOnClickListener {
            VehicleTipDialog(this@ModifyVehicleActivity).show()
        }

        // Returning false lets the EditText still handle the touch itself.
        plateNumEt.setOnTouchListener { view, event ->
            keyboardUtil.showKeyboard()
            false
        }
    }

    private fun insertVehicleToViews() {
        vehicle?.let {
            brandLogoIv.loadUrl(it.carModel?.brandImg)
            plateNumEt.setText(it.plateNum)
            vinEt.setText(it.vin)
            engineNumEt.setText(it.engineNum)
            signupDateTv.text = it.regDate
            brandTv.text = it.carModel?.let { "${it.brandName} ${it.seriesName}" }
            seriesTv.text = it.carModel?.let { "${it.marketYear} 款 ${it.saleName}" }
            // regDate is stored as year-month-day
            val dateParts = it.regDate?.split("-")

            chosenModel = it.carModel

            // Fields are set only when there are exactly three parts. For example, "2018-07-05"
            // gives 2018, 7 and 5. A non-numeric part leaves that field null, so submit then asks
            // for a date.
            if (dateParts != null && dateParts.size == 3) {
                chosenYear = dateParts[0].toIntOrNull()
                chosenMonth = dateParts[1].toIntOrNull()
                chosenDay = dateParts[2].toIntOrNull()
            }

            // VIN stays editable only for an unverified vehicle.
            vinEt.isEnabled = !it.verified
        }
    }

    private fun chooseVehicleModel() = launchUI {
        // A null result leaves the previous model and labels unchanged.
        val vehicleModel = startForResultAsync<ChooseBrandActivity, VehicleModel>().await() ?: return@launchUI
        chosenModel = vehicleModel.toCommonModel()
        brandTv.text = "${vehicleModel.brand} ${vehicleModel.series}"
        seriesTv.text = "${vehicleModel.year} 款 ${vehicleModel.saleName}"
        brandLogoIv.loadUrl(vehicleModel.brandUrl)
    }

    private fun chooseDate() {
        val listener = object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
                chosenYear = year
                // For example, June arrives as 5 and is stored as 6.
                chosenMonth = month + 1
                chosenDay = dayOfMonth
                refreshDate()
            }
        }
        // With no chosen date, the picker opens on 2019-01-01, and the stored month is shifted
        // back to 0-based.
        DatePickerDialog(
                this,
                listener,
                chosenYear ?: 2019,
                chosenMonth?.minus(1) ?: 0,
                chosenDay ?: 1
        ).show()
    }

    private fun refreshDate() {
        // For example, 2019, 6 and 3 become "2019-06-03", the same shape that the prefill splits
        // on "-".
        signupDateTv.text = "%d-%02d-%02d".format(chosenYear, chosenMonth, chosenDay)
    }
}
