/*
 * Shows a vehicle's geofence on a map and lets the user switch it on or off and change its radius.
 * Each change is sent to RescueService. The map view's lifecycle calls are forwarded from the
 * activity. The on/off state lives only in the switch icon's tag, which is read back whenever a
 * request needs it. On start, the fence setting and the fence info are both requested before
 * either is awaited. They then fill the switch, the radius, the address text and the map markers.
 */
package com.tornevel.rescue.module.motor

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.amap.api.maps.MapView
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.asyncIO
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.singleClick
import com.tornevel.rescue.module.motor.manager.FenceMapManager
import com.tornevel.rescue.module.motor.manager.FenceSettingManager
import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.network.toResult
import com.tornevel.rescue.store.UserStore
import com.tornevel.rescue.util.LonLat
import com.tornevel.rescue.util.MapUtil

class MotorFenceActivity: BaseActivity() {

    private var fenceMapManager: FenceMapManager? = null
    private var fenceSettingManager: FenceSettingManager? = null

    private var motorCenter: LonLat? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_motor_fence)

        // The map view must get the saved state here, before initView hands it to FenceMapManager.
        findViewById<MapView>(R.id.mapView)?.also { it.onCreate(savedInstanceState) }

        initView()

        getFenceInfo()
    }

    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.mapView)?.also { it.onResume() }
    }

    override fun onPause() {
        super.onPause()
        findViewById<MapView>(R.id.mapView)?.also { it.onPause() }
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<MapView>(R.id.mapView)?.also { it.onDestroy() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        findViewById<MapView>(R.id.mapView)?.also { it.onSaveInstanceState(outState) }
    }

    /**
     * Throws if the stored binding has no default vehicle, so every request depends on one being
     * bound.
     */
    private fun getVehicleId(): String {
        val binding = UserStore.loadBinding()
        return binding.defaultVehicle!!.vehicleId
    }

    private fun initView() {
        setStatusBarDark()

        findViewById<ImageView>(R.id.backIv).singleClick {
            this.finish()
        }

        findViewById<ImageView>(R.id.fenceSwitchIv).singleClick {
            switchFence()
        }

        findViewById<ImageView>(R.id.fenceCenterRefreshIv).singleClick {
            getFenceInfo()
        }

        fenceMapManager = FenceMapManager(findViewById(R.id.mapView))

        // Radius changes from the plus/minus controls go to changeRadius, which updates both the
        // map circle and the server.
        fenceSettingManager = FenceSettingManager(
            findViewById(R.id.fenceRadiusPlusIv),
            findViewById(R.id.fenceRadiusReduceIv),
            findViewById(R.id.fenceRadiusTv)).also { it.onRadiusChanged = ::changeRadius }

        // The switch shows off until getFenceInfo returns the server's stored state.
        setFenceOpen(false)
    }

    private fun switchFence() = launchUI {
        val openTag = findViewById<ImageView>(R.id.fenceSwitchIv).tag as? Boolean
        // A missing or false tag counts as closed, so the first tap always opens: null gives
        // false, which is negated to true.
        val open = (openTag == true).not()
        setFenceOpen(open)
        // The icon flips before the request is made, and no request is sent while selectedRadius
        // is null; the server receives 1 for open and 0 for closed.
        RescueService.updateFenceSetting(getVehicleId(), fenceSettingManager?.selectedRadius ?: return@launchUI, if (open) 1 else 0).await().toResult()
    }

    /**
     * The map uses radius while the request sends selectedRadius, and the current open state is
     * kept unchanged.
     */
    private fun changeRadius() {
        fenceMapManager?.updateRadius(fenceSettingManager?.radius?.toDouble())

        val openTag = findViewById<ImageView>(R.id.fenceSwitchIv).tag as? Boolean
        val open = openTag == true

        launchUI {
            RescueService.updateFenceSetting(getVehicleId(), fenceSettingManager?.selectedRadius ?: return@launchUI, if (open) 1 else 0).await().toResult()
        }
    }

    private fun getFenceInfo() = launchUI(true) {
        val settingDeferred = RescueService.getFenceSetting(getVehicleId())
        val fenceDeferred = RescueService.getFenceInfo(getVehicleId())

        // A failed setting request shows a toast but does not stop the fence info from being
        // handled.
        settingDeferred.await().toResult(FailAttitude.TOAST)?.also { data ->
            setFenceOpen(data.opened)
            fenceSettingManager?.also { it.radius = data.radius }
        }

        val fenceResult = fenceDeferred.await().toResult(FailAttitude.TOAST) ?: return@launchUI

        // The address lookup is awaited first, so the map markers only update after it finishes.
        findViewById<TextView>(R.id.fenceCenterTv).text = latLngToAddress(fenceResult.nowGps?.rawGps?.lonLat).await()

        motorCenter = fenceResult.nowGps?.rawGps?.lonLat

        fenceMapManager?.updateFenceCenter(fenceResult.fence?.lonLat)
        fenceMapManager?.updateMotorCenter(motorCenter)
    }

    private fun setFenceOpen(isOpen: Boolean) {
        findViewById<ImageView>(R.id.fenceSwitchIv).also { ivView ->
            ivView.tag = isOpen
            ivView.setImageResource(if (isOpen) R.drawable.motor_fence_on else R.drawable.motor_fence_off)
        }
    }

    /**
     * Runs the reverse lookup off the UI thread and falls back to a fixed text when no position is
     * known; note that MapUtil takes latitude before longitude.
     */
    private fun latLngToAddress(latLng: LonLat?) = asyncIO {
        if (latLng == null) {
            "未知"
        } else {
            MapUtil.getAddressFromLocate(this@MotorFenceActivity, latLng.lat, latLng.lon).formatAddress
        }
    }
}
