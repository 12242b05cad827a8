/*
 * Chooses the next activation step from the stored binding. showDialogIfNeeded shows
 * RescueActivateDialog for a verified default vehicle and VehicleCertifyDialog otherwise.
 * flowToNext opens the certify, bind-device or activate page. The flags live in this singleton, so
 * each dialog shows at most once while it exists.
 */
package com.tornevel.rescue.module.rescue

import android.content.Context

import com.tornevel.rescue.module.device.BindDeviceActivity
import com.tornevel.rescue.module.rescue.ui.RescueActivateDialog
import com.tornevel.rescue.module.vehicle.CertifyVehicleActivity
import com.tornevel.rescue.module.vehicle.ui.VehicleCertifyDialog
import com.tornevel.rescue.store.UserStore

import org.jetbrains.anko.startActivity

/**
 * 激活流程控制单例：根据当前用户绑定状态弹出引导弹窗，或跳转到对应页面
 * - 车未认证（且未跳过认证）：引导认证车辆
 * - 车已认证或跳过认证，但未绑定设备：引导绑定设备
 * - 车已认证或跳过认证，且设备已绑定：进入激活救援
 * 每种弹窗在进程内只展示一次
 */
object RescueActivateFlow {

    /**
     * Each flag is set only after its dialog is shown and is never cleared here.
     */
    private var vehicleShowed = false
    private var rescueShowed = false

    /** 按需展示激活引导弹窗 */
    fun showDialogIfNeeded(context: Context) {
        val vehicle = UserStore.loadBinding().defaultVehicle

        if (vehicle != null && vehicle.verified) {
            if (rescueShowed) return
            RescueActivateDialog(context).show()
            rescueShowed = true
            return
        }

        if (vehicleShowed) return
        VehicleCertifyDialog(context).show()
        vehicleShowed = true
    }

    /**
     * 跳转到激活流程的下一步
     * @param skipCertifyVehicle true 表示跳过车辆认证
     */
    fun flowToNext(context: Context, skipCertifyVehicle: Boolean = false) {
        val binding = UserStore.loadBinding()
        val vehicle = binding.defaultVehicle

        // With no vehicle and skipCertifyVehicle false, the user goes to certification. With
        // skipCertifyVehicle true and an empty device list, the user goes to BindDeviceActivity.
        if ((vehicle == null || !vehicle.verified) && !skipCertifyVehicle) {
            CertifyVehicleActivity.start(context, vehicle)
            return
        }

        // 车已认证或跳过认证，进入绑定设备或激活救援
        val devices = binding.devices
        if (devices.isNullOrEmpty()) {
            context.startActivity<BindDeviceActivity>()
        } else {
            context.startActivity<RescueActivateActivity>()
        }
    }
}
