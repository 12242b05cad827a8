/*
 * Binds a scanned device to the user's default vehicle. The add button first asks for camera
 * permission, then addDevice opens the scanner and suspends on a CompletableDeferred, which
 * onActivityResult completes with the two scanned lines or null. The pair is sent to
 * RescueService.bindDevice, and the returned device is appended to the stored binding and saved.
 * gotoNext then continues the activation flow for a verified vehicle, or opens the main screen as
 * skip does.
 */
package com.tornevel.rescue.module.device

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.isScannedDevice
import com.tornevel.rescue.extension.singleClick
import com.tornevel.rescue.module.main.MainActivity
import com.tornevel.rescue.module.rescue.RescueActivateFlow
import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.TornevelHttpResult
import com.tornevel.rescue.network.dto.Device
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.store.UserStore
import com.uuzuche.lib_zxing.activity.CaptureActivity
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import kotlinx.android.synthetic.main.activity_bind_device.*
import kotlinx.coroutines.CompletableDeferred
import org.jetbrains.anko.startActivity
import timber.log.Timber

class BindDeviceActivity : BaseActivity() {
    /**
     * Replaced on each scan in addDevice and completed by onActivityResult; a result arriving
     * while it is still null is dropped by the safe calls.
     */
    private var completableDeferred: CompletableDeferred<Pair<String, String>?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_device)
        initView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful scan with result_type 1 can give a device; any other outcome completes
        // the deferred with null after the toast.
        if (resultCode == Activity.RESULT_OK && data != null && data.getIntExtra("result_type", 2) == 1) {
            val result: String = data.getStringExtra("result_string")
            // A code that fails isScannedDevice completes with null without a toast here;
            // addDevice then shows its own failure toast.
            if (result.isScannedDevice()) {
                // A scanned device code holds two lines (either line break), which become the pair
                // passed to bindDevice.
                val resArray: List<String> = result.split("\r\n", "\n")
                completableDeferred?.complete(Pair(resArray[0], resArray[1]))
            } else
                completableDeferred?.complete(null)
        } else {
            // Cancelled or failed scans land here, so the user sees this toast and then the one
            // addDevice shows on null.
            App.toast("扫码失败")
            completableDeferred?.complete(null)
        }
    }

    private fun initView() {
        backIv.singleClick { finish() }
        addDeviceBtn.singleClick { requestPermissionBeforeScan() }
        skipTv.singleClick { skip() }
    }

    /**
     * addDevice runs only after CAMERA is granted; with no onDenied handler, a denial simply does
     * nothing.
     */
    private fun requestPermissionBeforeScan() {
        AndPermission
                .with(this)
                .runtime()
                .permission(Manifest.permission.CAMERA)
                .onGranted(Action<List<String>> { addDevice() })
                .start()
    }

    private fun addDevice() = launchUI {
        val vehicle = UserStore.loadBinding().defaultVehicle
        // The vehicle is checked before the scanner opens, because its plate number is passed to
        // the scan screen.
        if(vehicle == null) {
            App.toast("车辆为空")
            return@launchUI
        }
        // Must exist before startActivityForResult so the returning result has something to
        // complete.
        completableDeferred = CompletableDeferred()

        val intent = Intent(this@BindDeviceActivity, CaptureActivity::class.java)
        intent.putExtra("plateNumber", vehicle.plateNum)
        // onActivityResult does not check request code 101, so any result delivered to this
        // activity completes the pending deferred.
        startActivityForResult(intent, 101)

        // Suspends until onActivityResult completes the deferred; null means no usable device code
        // was scanned.
        val deviceAddr = completableDeferred?.await()
        if (deviceAddr == null) {
            App.toast("扫描失败")
            return@launchUI
        }

        // The binding is reloaded after the scan, and the !! assumes the default vehicle is still
        // set.
        val binding = UserStore.loadBinding()
        val result: TornevelHttpResult<Device> =
                RescueService.bindDevice(deviceAddr.first, deviceAddr.second, binding.defaultVehicle!!.vehicleId).await()
        // attitude is fixed to TOAST, so a failed call shows the message and throws, and nothing
        // is saved. An unauthorized result signs out and throws before that.
        val attitude = FailAttitude.TOAST
        val device: Device = if (result.success) {
            result.data as Device
        } else {
            if (result.unauthorized) {
                App.signout()
                throw Exception(result.message)
            }
            when (attitude) {
                FailAttitude.LOG -> {
                    Timber.i(result.message)
                    throw Exception(result.message)
                }
                FailAttitude.TOAST -> {
                    App.toast(result.message)
                    throw Exception(result.message)
                }
                FailAttitude.IGNORE -> Device::class.java.newInstance()
                FailAttitude.NULL -> throw Exception(result.message)
            }
        }

        // devices is null before the first bind, so the list is created with this device;
        // otherwise the device is appended, and saveBinding persists the change.
        if (binding.devices == null) {
            binding.devices = mutableListOf(device)
        } else {
            binding.devices!!.add(device)
        }
        UserStore.saveBinding(binding)
        App.toast("绑定成功")
        gotoNext()
    }

    private fun gotoNext() {
        val vehicle = UserStore.loadBinding().defaultVehicle
        // Only a verified default vehicle moves on in the activation flow; an unverified or
        // missing one goes to the main screen.
        if(vehicle != null && vehicle.verified) {
            RescueActivateFlow.flowToNext(this) // has been verified
            finish()
        } else {
            skip()
        }
    }

    private fun skip() {
        startActivity<MainActivity>()
        finish()
    }
}
