/*
 * Lists the devices stored in the user's binding and lets the user bind one by scanning a code or
 * unbind one after confirming. Adding first asks for camera permission, then addDevice opens the
 * scanner and suspends on a CompletableDeferred that onActivityResult completes with the two
 * scanned lines or null. That pair and the default vehicle's id go to RescueService.bindDevice. On
 * success, both add and delete reload the binding from UserStore, change its device list, save it
 * and refresh the adapter, whose refreshAll switches between the empty state and the list.
 */
package com.tornevel.rescue.module.device

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.afollestad.materialdialogs.MaterialDialog
import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.RecyclerAdapter
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.isScannedDevice
import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.dto.Device
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.store.UserStore
import com.uuzuche.lib_zxing.activity.CaptureActivity
import com.yanzhenjie.permission.AndPermission
import kotlinx.android.synthetic.main.activity_devices.*
import kotlinx.android.synthetic.main.item_device.view.*
import kotlinx.coroutines.CompletableDeferred
import timber.log.Timber

class DevicesActivity : BaseActivity() {
    /**
     * Loaded on first access and kept for the activity's life; it feeds the initial list and the
     * vehicle lookup in each row, while add and delete reload their own copy from UserStore.
     */
    private val binding by lazy { UserStore.loadBinding() }

    private val adapter = Adapter()
    /**
     * Assigned by addDevice just before the scanner starts and completed by onActivityResult;
     * while it is still null, a scan result only shows the toast.
     */
    private var completableDeferred: CompletableDeferred<Pair<String,String>?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarDark()
        setContentView(R.layout.activity_devices)

        initView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a result of type 1 carries a readable code; a cancelled scan or other type shows a
        // toast and completes the deferred with null.
        if (resultCode == RESULT_OK && data != null && data.getIntExtra("result_type", 2) == 1) {
            val result = data.getStringExtra("result_string")
            // A code that fails isScannedDevice completes with null, so addDevice shows its scan
            // failure toast and binds nothing.
            if(result.isScannedDevice()){
                // The scanned code holds two lines (either line break), both passed on to bindDevice
                val parse = result.split("\r\n", "\n")
                completableDeferred?.complete(Pair(parse[0],parse[1]))
            }else{
                completableDeferred?.complete(null)
            }
        }else{
            App.toast("扫码失败")
            completableDeferred?.complete(null)
        }
    }

    /**
     * Wires the click listeners and fills the list, run through launchUI.
     */
    private fun initView() = launchUI {
        backIv.setOnClickListener { finish() }

        addDeviceBtn.setOnClickListener {
            requestPermissionBeforeScan()
        }

        deleteIv.setOnClickListener {
            confirmDeleteDevice()
        }

        initRecyclerView()
    }

    private fun initRecyclerView() {
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        // A null device list becomes an empty list, so the adapter shows its empty state instead
        // of rows.
        adapter.refreshAll(binding.devices ?: arrayListOf())
    }

    private fun requestPermissionBeforeScan(){
        AndPermission
            .with(this)
            .runtime()
            .permission(Manifest.permission.CAMERA)
            .onGranted {
                addDevice()
            }
            .start()
    }

    /**
     * Flow: require a default vehicle, scan, bind on the server, then add the returned device to
     * the stored binding and the list.
     */
    private fun addDevice() = launchUI {
        val vehicle = UserStore.loadBinding().defaultVehicle
        if(vehicle == null){
            App.toast("车辆为空")
            return@launchUI
        }

        // Must be created before startActivityForResult, because onActivityResult completes
        // whichever deferred is stored here when the scanner returns.
        completableDeferred = CompletableDeferred()
        val intent = Intent(this@DevicesActivity, CaptureActivity::class.java)
        intent.putExtra("plateNumber",vehicle.plateNum)
        startActivityForResult(intent, 101)
        // Suspends until onActivityResult runs; null stands for a cancelled, failed or
        // unrecognised scan.
        val deviceInfo = completableDeferred?.await()
        if(deviceInfo == null){
            App.toast("扫描失败")
            return@launchUI
        }
        // Reloaded after the await, so the saved binding is built from the latest stored state
        // rather than the lazy field.
        val binding = UserStore.loadBinding()
        val result = RescueService.bindDevice(deviceInfo.first,deviceInfo.second,binding.defaultVehicle!!.vehicleId).await()
        // Unwrap the response; failures sign out or toast and abort the coroutine
        val attitude = FailAttitude.TOAST
        // Since attitude is fixed to TOAST, a failed response that is not unauthorized shows its
        // message and throws, leaving the stored binding and list untouched.
        val device = if (result.success) {
            result.data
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
        // The first device creates the list; later ones are appended to it.
        if(binding.devices == null){
            binding.devices = mutableListOf(device)
        }else{
            binding.devices!!.add(device)
        }

        // Saved before the refresh so later loadBinding calls, such as confirmDeleteDevice, see
        // the new device.
        UserStore.saveBinding(binding)
        App.toast("绑定成功")
        adapter.refreshAll(binding.devices ?: ArrayList())
    }

    /**
     * Called with null when no device is stored, which makes it return without a request.
     */
    private fun deleteDevice(device: Device?) = launchUI {
        if (device == null) {
            return@launchUI
        }
        val result = RescueService.deleteDevice(device.sn).await()
        // Unwrap the response; failures sign out or toast and abort the coroutine
        val attitude = FailAttitude.TOAST
        if (!result.success) {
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
                FailAttitude.IGNORE -> Void::class.java.newInstance()
                FailAttitude.NULL -> throw Exception(result.message)
            }
        }

        val binding = UserStore.loadBinding()
        // Removes every entry with the same sn, so repeated entries for one device all go.
        binding.devices?.removeAll { it.sn == device.sn}

        UserStore.saveBinding(binding)
        adapter.refreshAll(binding.devices ?: ArrayList())
    }

    private fun confirmDeleteDevice(){
        // Only the first stored device is offered for unbinding; the dialog shows even when this
        // is null.
        val device = UserStore.loadBinding().devices?.firstOrNull()
        MaterialDialog.Builder(this)
            .title("确定要解绑设备吗？")
            .content("解除后不再受到救援保护，如有需要可再次激活。")
            .negativeText("取消")
            .positiveText("确认")
            .onPositive { _, _ ->
                deleteDevice(device)
            }
            .build()
            .show()
    }

    inner class Adapter : RecyclerAdapter<Device>() {

        override fun createView(parent: ViewGroup, viewType: Int): View {
            return LayoutInflater.from(this@DevicesActivity).inflate(R.layout.item_device, parent, false)
        }

        override fun View.bindView(data: Device, position: Int) {
            // The vehicle is matched by vehicleId in the lazily loaded binding; with no match,
            // brand and plate stay empty.
            val vehicle = binding.vehicles?.firstOrNull { it.vehicleId == data.vehicleId }
            deviceTypeTv.text = data.deviceType
            deviceNumberTv.text = data.sn
            vehicleBrandTv.text = vehicle?.carModel?.brandName ?: ""
            plateTv.text = vehicle?.plateNum ?: ""
        }

        /**
         * After the base refresh, itemCount counts the new data: zero shows the empty group, hides
         * the delete icon and clears the title; otherwise the reverse.
         */
        override fun refreshAll(data: MutableList<Device>) {
            super.refreshAll(data)
            if (itemCount == 0) {
                emptyGroup.visibility = View.VISIBLE
                deleteIv.visibility = View.GONE
                titleTv.text = ""
            } else {
                emptyGroup.visibility = View.GONE
                deleteIv.visibility = View.VISIBLE
                titleTv.text = "我的设备"
            }
        }
    }
}
