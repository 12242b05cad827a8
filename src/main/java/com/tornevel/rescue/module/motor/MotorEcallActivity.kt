/*
 * Lets the user raise a manual emergency call for their bound vehicle from a map screen. The map's
 * own-location layer writes each fix into the location field. The progress view's execute callback
 * runs ecallExecute, which needs both that fix and a default vehicle before it posts an accident
 * report to RescueService. Location permission is requested on create, and denying it closes the
 * screen. The MapView's lifecycle calls are forwarded from the activity's own.
 */
package com.tornevel.rescue.module.motor

import android.location.Location
import android.os.Bundle
import android.widget.ImageView
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.MyLocationStyle
import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.singleClick
import com.tornevel.rescue.module.motor.ui.EcallProgressView
import com.tornevel.rescue.module.motor.ui.EcallSuccessDialog
import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.store.UserStore
import com.yanzhenjie.permission.AndPermission
import kotlinx.coroutines.Job
import timber.log.Timber
import java.util.Date

class MotorEcallActivity : BaseActivity() {

    /**
     * Latest fix from the map's location listener; it stays null until the first fix arrives, and
     * while it is null an ecall cannot be sent.
     */
    private var location: Location? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_motor_ecall)
        // initMap runs before initView, so the MapView has had onCreate before any other setup
        // touches the screen.
        initMap(savedInstanceState)
        initView()
        AndPermission
                .with(this)
                .runtime()
                .permission("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")
                .onDenied {
                    finish()
                }
                .start()
    }

    override fun onResume() {
        super.onResume()
        // The map SDK's MapView needs each activity lifecycle call forwarded to it; the pause,
        // destroy and save-state overrides below do the same.
        findViewById<MapView>(R.id.mapView)?.onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<MapView>(R.id.mapView)?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<MapView>(R.id.mapView)?.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        findViewById<MapView>(R.id.mapView)?.onSaveInstanceState(outState)
    }

    private fun initView() {
        setStatusBarDark()
        findViewById<ImageView>(R.id.backIv).singleClick {
            finish()
        }
        // The progress view decides when to fire; the Job returned by ecallExecute is discarded
        // here.
        findViewById<EcallProgressView>(R.id.ecallProgressView).ecallExecuteListener = {
            ecallExecute()
        }
    }

    private fun initMap(savedInstanceState: Bundle?) {
        findViewById<MapView>(R.id.mapView)?.apply {
            onCreate(savedInstanceState)
            map?.apply {
                isMyLocationEnabled = true
                val myLocationStyle = MyLocationStyle()
                myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.motor_ecall_location))
                this.myLocationStyle = myLocationStyle
                // Each location change overwrites the field, so ecallExecute sends the most recent
                // fix.
                setOnMyLocationChangeListener { location -> this@MotorEcallActivity.location = location }
            }
        }
    }

    /**
     * Checks the vehicle first, then the location, and returns after a toast if either is missing,
     * so no request goes out without both.
     */
    private fun ecallExecute(): Job = launchUI {
        val vehicleId = UserStore.loadBinding().defaultVehicle?.vehicleId
        if (vehicleId == null) {
            App.toast("获取车辆失败")
            return@launchUI
        }
        val location = this@MotorEcallActivity.location
        if (location == null) {
            App.toast("获取位置失败")
            return@launchUI
        }
        val map = mutableMapOf<String, String>()
        // These fixed values describe a manually triggered report; only the time, vehicle and
        // position vary per call.
        map["accident_damaged_place"] = "未知"
        map["accident_direction"] = "0"
        map["accident_speed"] = "0"
        map["accident_strength"] = "4"
        map["accident_track"] = "[]"
        map["accident_trigger_type"] = "MANUAL"
        // Epoch seconds: a millisecond time of 1700000000123 becomes "1700000000".
        map["accident_at"] = ((Date().time) / 1000).toString()
        map["vehicle_id"] = vehicleId
        // Longitude comes first, then latitude, joined by a comma, e.g. "120.1,30.2".
        map["accident_gps"] = location.longitude.toString() + "," + location.latitude.toString()
        val attitude = FailAttitude.TOAST
        val result = RescueService.startEcall(vehicleId, map).await()
        if (!result.success) {
            // An unauthorized reply signs the user out before the exception ends the coroutine.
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
                FailAttitude.IGNORE -> {
                }
                FailAttitude.NULL -> throw Exception(result.message)
            }
        }
        // Reached only when the request succeeded or the failure branch did not throw.
        EcallSuccessDialog(this@MotorEcallActivity).show()
    }

}
