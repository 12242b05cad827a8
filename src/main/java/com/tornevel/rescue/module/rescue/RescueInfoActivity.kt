/*
 * Lets the user enter and send rescue contact details for the default vehicle, either to activate
 * the rescue service or to update details already on record. onCreate first checks the stored
 * binding: with no device, or with an unverified default vehicle, it shows a dialog that closes
 * the screen when dismissed. It then builds the form in activation mode and loads the stored
 * details, whose illegal flag picks the mode. Both submit paths check the fields in the same
 * order, read the binding from UserStore again, call RescueService, show a toast and close the
 * screen.
 */
package com.tornevel.rescue.module.rescue

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.isMobileNumber
import com.tornevel.rescue.extension.singleClick
import com.tornevel.rescue.extension.textValue
import com.tornevel.rescue.module.device.DevicesActivity
import com.tornevel.rescue.module.rescue.dto.RescueInfo
import com.tornevel.rescue.module.vehicle.CertifyVehicleActivity
import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.wait
import com.tornevel.rescue.network.dto.Vehicle
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.store.UserStore

import org.jetbrains.anko.startActivity

class RescueInfoActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarDark()
        val bindDevice = UserStore.loadBinding().devices
        // With no bound devices, the device dialog is shown. Otherwise a default vehicle must
        // exist, because !! throws on null, and the verify dialog is shown only if that vehicle is
        // unverified. The layout and info request below still run while a dialog is open.
        if (bindDevice.isNullOrEmpty()) {
            showNeedDeviceDialog()
        } else {
            val defaultCar = UserStore.loadBinding().defaultVehicle!!
            if (!defaultCar.verified) {
                showNeedVehicleVerifyDialog(defaultCar)
            }
        }
        setContentView(R.layout.activity_rescue_info)
        initView()
        // Starts in activation mode so the screen has a consistent state before getInfo replies,
        // which may switch it to save mode.
        switchStatus(true)
        getInfo()
    }

    /**
     * finish is tied to dismissal rather than to a button, so the screen closes whichever choice
     * the user makes, including after DevicesActivity is started.
     */
    private fun showNeedDeviceDialog() {
        MaterialDialog.Builder(this)
            .content("尚未激活设备，暂时无法使用救援服务，是否立即激活设备？")
            .positiveText("是")
            .negativeText("否")
            .onPositive { _, _ ->
                startActivity<DevicesActivity>()
            }.dismissListener {
                finish()
            }
            .build()
            .show()

    }

    /**
     * Same pattern as the device dialog: a positive choice opens vehicle certification for the
     * given vehicle, and any dismissal closes this screen.
     */
    private fun showNeedVehicleVerifyDialog(vehicle: Vehicle) {
        MaterialDialog.Builder(this)
            .content("为了更好的救援服务，我们需要准确的车辆信息，请先认证车辆")
            .positiveText("是")
            .negativeText("否")
            .onPositive { _, _ ->
                CertifyVehicleActivity.start(this, vehicle)
            }
            .dismissListener {
                finish()
            }
            .build()
            .show()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.backIv).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.saveTv).singleClick {
            save()
        }
        findViewById<Button>(R.id.activeBtn).singleClick {
            active()
        }
        // Prefills the account mobile; insertData replaces it only with a non-blank stored value.
        findViewById<EditText>(R.id.mobileEt).setText(UserStore.loadUserInfo().mobile)
    }

    /**
     * true gives activation mode, with the activate button shown and save hidden. false gives edit
     * mode with the reverse.
     */
    private fun switchStatus(illegal: Boolean) {
        if (illegal) {
            findViewById<TextView>(R.id.titleTv).text = "开启救援服务"
            findViewById<Button>(R.id.activeBtn).visibility = View.VISIBLE
            findViewById<TextView>(R.id.saveTv).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.titleTv).text = "我的救援信息"
            findViewById<Button>(R.id.activeBtn).visibility = View.GONE
            findViewById<TextView>(R.id.saveTv).visibility = View.VISIBLE
        }
    }

    private fun insertData(rescueInfo: RescueInfo) {
        findViewById<EditText>(R.id.nameEt).setText(rescueInfo.name)
        findViewById<EditText>(R.id.contactNameEt).setText(rescueInfo.emergencyContactPerson)
        findViewById<EditText>(R.id.contactPhoneEt).setText(rescueInfo.emergencyContactPhone)
        findViewById<EditText>(R.id.contactRelationshipEt).setText(rescueInfo.emergencyContact)
        // A null or blank stored mobile keeps the number prefilled by initView instead of clearing
        // the field.
        if (!rescueInfo.mobile.isNullOrBlank()) {
            findViewById<EditText>(R.id.mobileEt).setText(rescueInfo.mobile)
        }
    }

    /**
     * Runs in launchUI. It needs a default vehicle and ends with a toast without one. The returned
     * illegal flag sets the mode before the fields are filled.
     */
    private fun getInfo() = launchUI {
        val defaultCar = UserStore.loadBinding().defaultVehicle
        if (defaultCar == null) {
            App.toast("车辆竟然为空？")
            return@launchUI
        }
        val info = RescueService.getRescueInfo(defaultCar.vehicleId).wait(FailAttitude.LOG)
        switchStatus(info.illegal)
        insertData(info)
    }

    private fun save() = launchUI(withLoading = true) {
        // Save checks the fields as active does, both phone numbers with isMobileNumber.
        if (findViewById<EditText>(R.id.nameEt).checkEmpty("请输入姓名")) return@launchUI
        if (findViewById<EditText>(R.id.mobileEt).checkMobile("请输入正确的手机号")) return@launchUI
        if (findViewById<EditText>(R.id.contactNameEt).checkEmpty("请输入紧急联系人姓名")) return@launchUI
        if (findViewById<EditText>(R.id.contactPhoneEt).checkMobile("请输入正确的紧急联系人电话")) return@launchUI

        val bind = UserStore.loadBinding()
        val defaultCar = bind.defaultVehicle!!
        // firstOrNull sends an empty device list down the same toast-and-stop path as a missing
        // list or a null serial.
        val sn = bind.devices?.firstOrNull()?.sn
        if (sn == null) {
            App.toast("设备为空")
            return@launchUI
        }
        RescueService.updateEcall(
                vehicleId = defaultCar.vehicleId,
                name = findViewById<EditText>(R.id.nameEt).textValue,
                mobile = findViewById<EditText>(R.id.mobileEt).textValue,
                contactName = findViewById<EditText>(R.id.contactNameEt).textValue,
                contactPhone = findViewById<EditText>(R.id.contactPhoneEt).textValue,
                contactRelationship = findViewById<EditText>(R.id.contactRelationshipEt).textValue
        ).wait(FailAttitude.TOAST)
        // Reached only if the update call succeeds; a failure shows a toast from wait and skips
        // the success path.
        App.toast("修改成功")
        finish()
    }

    /**
     * Same field checks as save; the relationship field is never checked and may be sent empty.
     */
    private fun active() = launchUI(withLoading = true) {
        if (findViewById<EditText>(R.id.nameEt).checkEmpty("请输入姓名")) return@launchUI
        if (findViewById<EditText>(R.id.mobileEt).checkMobile("请输入正确的手机号")) return@launchUI
        if (findViewById<EditText>(R.id.contactNameEt).checkEmpty("请输入紧急联系人姓名")) return@launchUI
        if (findViewById<EditText>(R.id.contactPhoneEt).checkMobile("请输入正确的紧急联系人电话")) return@launchUI

        val bind = UserStore.loadBinding()
        val defaultCar = bind.defaultVehicle!!
        // The first device's serial becomes sn. A null device list or a null serial ends with a
        // toast through the run block.
        val sn = bind.devices?.first()?.sn ?: run {
            App.toast("设备为空")
            return@launchUI
        }
        RescueService.activeEcall(
                vehicleId = defaultCar.vehicleId,
                name = findViewById<EditText>(R.id.nameEt).textValue,
                mobile = findViewById<EditText>(R.id.mobileEt).textValue,
                contactName = findViewById<EditText>(R.id.contactNameEt).textValue,
                contactPhone = findViewById<EditText>(R.id.contactPhoneEt).textValue,
                contactRelationship = findViewById<EditText>(R.id.contactRelationshipEt).textValue,
                sn = sn,
                plateNum = defaultCar.plateNum ?: ""
        ).wait(FailAttitude.TOAST)
        // As in save, this runs only when the call succeeds. The message says the activation takes
        // effect the next day.
        App.toast("激活成功，次日生效")
        finish()
    }

    /**
     * Returns true when the field is invalid, meaning the caller must stop, and shows msg first.
     * The callers check fields in order, so only the first failing field's message appears.
     */
    private fun EditText.checkEmpty(msg: String): Boolean {
        return if (this.textValue.isEmpty()) {
            App.toast(msg)
            true
        } else {
            false
        }
    }

    /**
     * Same contract as checkEmpty, but a field fails when its text does not pass isMobileNumber.
     */
    private fun EditText.checkMobile(msg: String): Boolean {
        return if (!this.textValue.isMobileNumber()) {
            App.toast(msg)
            true
        } else {
            false
        }
    }
}
