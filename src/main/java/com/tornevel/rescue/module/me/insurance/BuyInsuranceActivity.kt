/*
 * Shows two insurance options; tapping one loads the stored user and binding, requests a purchase
 * URL for that option and opens it in a web view. Each request needs a default vehicle and at
 * least one bound device, otherwise it quietly does nothing.
 */
package com.tornevel.rescue.module.me.insurance

import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout

import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.network.wait
import com.tornevel.rescue.store.UserStore
import com.tornevel.rescue.ui.WebViewActivity

class BuyInsuranceActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarDark()
        setContentView(R.layout.activity_buy_insurance)
        initView()
    }

    private fun initView() = launchUI {

        findViewById<ImageView>(R.id.backIv).setOnClickListener {
            finish()
        }

        findViewById<RelativeLayout>(R.id.zaGroup).setOnClickListener {
            getInsUrl(0)
        }

        findViewById<RelativeLayout>(R.id.ygGroup).setOnClickListener {
            getInsUrl(1)
        }

    }

    private fun getInsUrl(kind: Int) = launchUI {
        val user = UserStore.loadUserInfo()
        // Returns early with no message when no default vehicle is bound; the binding is loaded a
        // second time for the device check below.
        val vehicle = UserStore.loadBinding().defaultVehicle ?: return@launchUI
        // Only the first device's serial number is sent.
        val device = UserStore.loadBinding().devices?.firstOrNull() ?: return@launchUI
        // Null engine number, plate number and VIN are sent as empty strings.
        val insUrl = RescueService.getInsUrl(
            kind,
            vehicle.engineNum.orEmpty(),
            user.realName,
            user.mobile,
            user.idCard,
            vehicle.plateNum.orEmpty(),
            vehicle.vin.orEmpty(),
            device.sn
        ).wait(FailAttitude.TOAST)
        WebViewActivity.start(this@BuyInsuranceActivity, "", insUrl.url, false)
    }
}
