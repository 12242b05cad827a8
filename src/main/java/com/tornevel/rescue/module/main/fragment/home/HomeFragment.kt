/*
 * Builds the home screen. It shows the vehicle, its battery, the E-Call rescue status,
 * green-travel figures, the latest trip and a video device card, and most of this data comes from
 * one HomeInfo object. onViewCreated prepares the two map views and the card managers. onResume
 * refreshes, registers a push listener and starts a repeating timer, and onPause undoes all three,
 * so the two must stay paired. Each load first draws the HomeInfo cached in HomeStore, then
 * fetches a fresh one from RescueService, draws it and saves it. refreshWithInfo hands the pieces
 * of a HomeInfo to the managers and views.
 */
package com.tornevel.rescue.module.main.fragment.home

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.annotation.DrawableRes
import androidx.cardview.widget.CardView

import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseFragment
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.loadUrl
import com.tornevel.rescue.extension.plateNumberFormat
import com.tornevel.rescue.extension.singleClick
import com.tornevel.rescue.module.battery.BatteryActivity
import com.tornevel.rescue.module.louie.LouieLiveActivity
import com.tornevel.rescue.module.main.MainActivity
import com.tornevel.rescue.module.main.fragment.home.manager.GreenTravelerManager
import com.tornevel.rescue.module.main.fragment.home.manager.LatestTripManager
import com.tornevel.rescue.module.main.fragment.home.manager.MotorManager
import com.tornevel.rescue.module.main.fragment.home.manager.RescueInfoGroupManager
import com.tornevel.rescue.module.rescue.RescueActivateFlow
import com.tornevel.rescue.module.rescue.RescueHistoryActivity
import com.tornevel.rescue.module.rescue.RescueInfoActivity
import com.tornevel.rescue.module.vehicle.VehicleActivity
import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.rescue.HomeInfo
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.store.HomeStore
import com.tornevel.rescue.store.UserStore

import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.fragment_home.*
import kotlinx.android.synthetic.main.fragment_home.view.*
import kotlinx.coroutines.Job

import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.startActivity

import timber.log.Timber

class HomeFragment : BaseFragment() {

    /**
     * Created in onResume and cancelled and cleared in onPause, so at most one timer runs while
     * the page is resumed.
     */
    private var timer: Timer? = null
    private var rescueInfoGroupManager: RescueInfoGroupManager? = null
    /**
     * Only set inside refreshWithInfo. It is rebuilt on every refresh whose info supports the
     * fence, and hidden and cleared otherwise.
     */
    private var motorManager: MotorManager? = null
    private var latestTripManager: LatestTripManager? = null
    private var greenTravelerManager: GreenTravelerManager? = null

    /**
     * Links an E-Call status name to its label, icon and tap target. refreshWithInfo looks up
     * entries with valueOf, so the server's status string must equal one of these names exactly,
     * or valueOf throws.
     */
    enum class Status(val content: String, @DrawableRes val resource: Int, val target: Class<out Activity>) {
        NORMAL("E-Call安全保护中", R.drawable.icon_home_protecting, RescueHistoryActivity::class.java),
        NO_REGISTER("E-Call服务尚未激活", R.drawable.icon_home_stopped, RescueInfoActivity::class.java),
        NO_START("E-Call服务次日生效", R.drawable.icon_home_stopped, RescueHistoryActivity::class.java),
        EXPIRATION("E-Call服务已过期", R.drawable.icon_home_stopped, RescueHistoryActivity::class.java),
        RESCUING("救援中", R.drawable.icon_home_rescuing, RescueHistoryActivity::class.java);

        /**
         * Opens the target activity with no extras.
         */
        fun startNextPage(context: Context) {
            AnkoInternals.internalStartActivity(context, target, emptyArray())
        }
    }

    /**
     * Held in a field so that the same lambda instance is passed to both addPushListener and
     * removePushListener.
     */
    private val pushListener = { refresh() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before the managers are built, because it passes the saved state to the map views'
        // onCreate.
        initView(savedInstanceState)

        val group = view.findViewById<FrameLayout>(R.id.infoGroup)
        rescueInfoGroupManager = RescueInfoGroupManager(this, group)

        val card = view.findViewById<CardView>(R.id.greenTravelerCard)
        greenTravelerManager = GreenTravelerManager(card)

        val latestCard = view.findViewById<CardView>(R.id.latestTripCard)
        latestTripManager = LatestTripManager(this, latestCard)
    }

    override fun onDestroyView() {
        // Both map views are destroyed before super tears down the view.
        mapView?.onDestroy()
        motorMapView?.onDestroy()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
        motorMapView?.onResume()
        // Loads at once, which is why the timer below waits a full period before its first run.
        refresh()
        App.addPushListener(pushListener)
        // Reload home info every minute while the page is visible
        timer = Timer()
        // The task runs on the Timer's own thread and only calls getInfo, which launches its work
        // through launchUI.
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                getInfo()
            }
        }, 60000L, 60000L)
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
        motorMapView?.onPause()
        App.removePushListener(pushListener)
        timer?.cancel()
        timer = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView?.onSaveInstanceState(outState)
        motorMapView?.onSaveInstanceState(outState)
    }

    private fun initView(savedInstanceState: Bundle?) {
        // Forwards the saved state so the maps can restore themselves; the lines after this turn
        // off every gesture, which leaves both maps as static pictures.
        mapView?.onCreate(savedInstanceState)
        motorMapView?.onCreate(savedInstanceState)
        mapView.map.uiSettings.apply {
            isZoomControlsEnabled = false
            isZoomGesturesEnabled = false
            isScrollGesturesEnabled = false
            isRotateGesturesEnabled = false
            isTiltGesturesEnabled = false
        }
        motorMapView.map.uiSettings.apply {
            isZoomControlsEnabled = false
            isZoomGesturesEnabled = false
            isScrollGesturesEnabled = false
            isRotateGesturesEnabled = false
            isTiltGesturesEnabled = false
        }
        vehicleLogoIv.singleClick {
            requireContext().startActivity<VehicleActivity>()
        }
        plateNumTv.singleClick {
            requireContext().startActivity<VehicleActivity>()
        }
        // Default battery tap; refreshWithInfo replaces it with one that passes the voltage when
        // voltage data exists.
        batteryStatusIv.singleClick {
            requireContext().startActivity<BatteryActivity>()
        }
    }

    private fun refresh() {
        getInfo()
        getGreenTravelerUrl()
    }

    private fun getInfo(): Job = launchUI {
        // The cached info is drawn before the network call, so the screen fills in even when the
        // request fails.
        val cachedInfo = HomeStore.load()
        refreshWithInfo(cachedInfo)

        // Fixed to LOG, so a failed request that is not unauthorized is logged and then thrown.
        val attitude = FailAttitude.LOG
        val result = RescueService.getHomeInfo().await()
        val info: HomeInfo = if (result.success) {
            result.data as HomeInfo
        } else {
            // On an unauthorized result the user is signed out, and the throw ends the coroutine
            // before anything is drawn or saved.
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
                FailAttitude.IGNORE -> HomeInfo::class.java.newInstance()
                FailAttitude.NULL -> throw Exception(result.message)
            }
        }
        // Drawn first, then saved, so the next load starts from this data; after a failure neither
        // step runs and the cache stays unchanged.
        refreshWithInfo(info)
        HomeStore.save(info)

        RescueService.updateInfosIfNeeded()
    }

    private fun refreshWithInfo(info: HomeInfo) {
        // For illegal info the status tap does nothing, and none of the other views are updated.
        if (info.illegal) {
            statusView.singleClick { }
            return
        }
        // Null when the host is not a MainActivity; the message count and mung are then skipped.
        val activity = context as? MainActivity

        activity?.setMessageCount(info.msgCount)
        // account is non-null asserted here and again below, so a HomeInfo without an account
        // throws.
        activity?.setMung(info.account!!.mung)

        info.vehicleVoltage?.also { voltage ->
            batteryStatusIv.visibility = View.VISIBLE
            batteryStatusIv.setImageResource(voltage.src)
            batteryStatusIv.singleClick {
                BatteryActivity.start(requireContext(), voltage)
            }
        } ?: run {
            batteryStatusIv.visibility = View.GONE
        }

        // Each refresh, including those from the timer, builds a new MotorManager on the same card
        // and map view.
        if (info.supportFence) {
            motorManager = MotorManager(this, motorBikeCard, motorBikeCard.motorMapView)
            motorManager?.update(info.vehicleVoltage)
        } else {
            motorManager?.hide()
            motorManager = null
        }

        val account = info.account
        greenTravelerManager?.insertData(account!!.mung, account.allPollutant, account.co2)

        val bindings = info.bindings
        vehicleLogoIv.loadUrl(bindings!!.brandImgUrl)
        plateNumTv.text = bindings.plateNum.plateNumberFormat()

        val rescueWrapper = RescueInfoGroupManager.RescueWrapper(info.ecallRes)
        rescueInfoGroupManager?.showRescue(rescueWrapper)

        // An active rescue overrides the server status. Otherwise, for example, "EXPIRATION" gives
        // the expired label, the stopped icon and RescueHistoryActivity as the tap target.
        val status = if (rescueWrapper.rescuing) Status.RESCUING else Status.valueOf(info.ecallRes.status)

        // The statement text is shown only in the NORMAL state.
        statementTv.visibility = if (status == Status.NORMAL) {
            View.VISIBLE
        } else {
            View.GONE
        }

        statusTv.text = status.content
        statusIv.setImageResource(status.resource)

        statusView.singleClick {
            status.startNextPage(it.context)
        }
        // Runs on every refresh while unregistered, so whether the dialog shows again is left to
        // showDialogIfNeeded.
        if (status == Status.NO_REGISTER) {
            RescueActivateFlow.showDialogIfNeeded(requireContext())
        }

        // A missing trip reaches the manager as null rather than being skipped.
        val latestTripWrapper = info.latestTripDetail?.let { LatestTripManager.TripWrapper(it) }
        latestTripManager?.insertData(latestTripWrapper)

        if (info.supportVideo) {
            // The video flag is saved in UserStore on both branches, so the stored value follows
            // the latest info.
            UserStore.saveSupportVideo(true)
            videoDeviceCard.visibility = View.VISIBLE
            videoDeviceCard.singleClick {
                requireContext().startActivity<LouieLiveActivity>()
            }
            // clipToOutline exists only from API 21 (Lollipop), hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                videoDeviceCard.clipToOutline = false
            }
        } else {
            UserStore.saveSupportVideo(false)
            videoDeviceCard.visibility = View.GONE
        }

    }

    private fun getGreenTravelerUrl(): Job = launchUI {
        RescueService.getGreenTravelerUrl().await().apply {
            if (success) {
                // On failure the URL is null, but the message is still passed to the manager.
                greenTravelerManager?.setUrl(this.data?.url, message)
            } else {
                greenTravelerManager?.setUrl(null, message)
            }
        }
    }


}
