/*
 * Lets the user pick a vehicle model on a separate brand screen and enter a plate through a custom
 * plate keyboard, then creates the vehicle on the server. It stores the result as the user's only
 * bound vehicle and opens the certification screen. chooseBrandModel suspends until the
 * CompletableDeferred it registered in requestArray under its request code is completed with a
 * result Bundle. The lazy keyboardUtil is shared by back-key handling, touch dispatch and the
 * plate field's touch listener.
 */
package com.tornevel.rescue.module.vehicle

import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.asyncUI
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.isPlate
import com.tornevel.rescue.extension.loadUrl
import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.dto.Vehicle
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.network.rescue.VehicleModel
import com.tornevel.rescue.store.UserStore
import com.transbit.platenumberkeyboard.KeyboardUtil
import kotlinx.android.synthetic.main.activity_create_vehicle.*
import kotlinx.coroutines.CompletableDeferred
import org.jetbrains.anko.internals.AnkoInternals
import timber.log.Timber

class CreateVehicleActivity : BaseActivity() {

    /**
     * Built on first use, which comes after setContentView, so plateEt already exists when it is
     * created.
     */
    private val keyboardUtil by lazy {
        KeyboardUtil(
            this,
            plateEt
        ).apply {
            hideSoftInputMethod() //禁用系统软件盘
        }
    }

    var chosenModel: VehicleModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarDark()
        setContentView(R.layout.activity_create_vehicle)
        initView()
    }

    /**
     * Back first closes an open plate keyboard and otherwise finishes the screen; every key,
     * handled or not, returns false.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                if (keyboardUtil.isShow()) {
                    keyboardUtil.hideKeyboard()
                    return false
                }
                finish()
            }
        }
        return false
    }

    override fun isKeyboardAutoDismissEvent(event: MotionEvent): Boolean {
        // A touch that the plate keyboard consumes is not treated as an auto-dismiss event.
        return !keyboardUtil.handleTouchEvent(event)
    }

    private fun initView() {
        brandView.setOnClickListener { chooseBrandModel() }
        nextBtn.setOnClickListener { next() }

        plateEt.setOnTouchListener { _, _ ->
            keyboardUtil.showKeyboard()
            // Returning false lets the touch still reach the EditText after the keyboard opens.
            false
        }
    }

    /**
     * Checks run in order: model first, then plate format. Each failure shows a toast and stops
     * before any request is made.
     */
    private fun next() = launchUI {
        if (chosenModel == null) {
            App.toast("请选择品牌型号")
            return@launchUI
        }
        val plate = plateEt.text.toString()
        if (plate.isPlate().not()) {
            App.toast("请输入正确的车牌号")
            return@launchUI
        }
        // Because attitude is fixed to TOAST, a failed request toasts its message and throws,
        // unless it is unauthorized, which signs out and throws. The steps after it never run on
        // failure.
        val attitude = FailAttitude.TOAST
        val rt = RescueService.createVehicle(chosenModel!!.modelId, plate).await()
        val vehicle = if (rt.success.not()) {
            if (rt.unauthorized) {
                App.signout()
                throw Exception(rt.message)
            }
            when (attitude) {
                FailAttitude.LOG -> {
                    Timber.i(rt.message)
                    throw Exception(rt.message)
                }
                FailAttitude.TOAST -> {
                    App.toast(rt.message)
                    throw Exception(rt.message)
                }
                FailAttitude.IGNORE -> Vehicle::class.java.newInstance()
                FailAttitude.NULL -> throw Exception(rt.message)
            }
        } else {
            rt.data
        }
        // Overwrites the carModel the server returned with the locally chosen model.
        vehicle.carModel = chosenModel?.toCommonModel()
        UserStore.loadBinding().let {
            // Replaces the whole list, so the new vehicle becomes the only one bound.
            it.vehicles = mutableListOf(vehicle)
            UserStore.saveBinding(it)
        }
        CertifyVehicleActivity.start(this@CreateVehicleActivity, vehicle)
        finish()
    }

    private fun chooseBrandModel() = launchUI {
        chosenModel = asyncUI {
            // Each request gets its own code; the result arrives through requestArray
            val requestCode = BaseActivity.COMMON_REQUEST_CODE++
            AnkoInternals.internalStartActivityForResult(
                this@CreateVehicleActivity,
                ChooseBrandActivity::class.java,
                requestCode,
                arrayOf<Pair<String, Any?>>()
            )
            val deferred = CompletableDeferred<Bundle?>()
            requestArray.put(requestCode, deferred)
            // A missing bundle or key gives null, and the current model is kept when the user
            // leaves without picking.
            deferred.await()?.getSerializable("commonKey")
        }.await() as VehicleModel? ?: return@launchUI
        // The placeholder is hidden only once a model has actually been picked.
        chooseTv.visibility = View.GONE
        insertModelData()
    }

    private fun insertModelData() {
        chosenModel?.let {
            brandTv.text = it.series
            brandDetailTv.text = it.saleName
            brandIv.loadUrl(it.brandUrl)
        }
    }
}
