/*
 * Guides the user onto the device's Wi-Fi and, on each resume, checks the device's SD card status
 * to tell whether it is reachable. When the card reports ready, it opens the pending screen stored
 * on Louie with its extras, or the live screen if nothing is pending, then closes itself.
 * Returning from system Wi-Fi settings triggers the check again.
 */
package com.tornevel.rescue.module.louie.guide

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.ImageView
import com.ntk.nvtkit.NVTKitModel
import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.asyncIO
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.singleClick
import com.tornevel.rescue.module.louie.Louie
import com.tornevel.rescue.module.louie.LouieLiveActivity
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.anko.startActivity

class LouieWifiActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_louie_wifi)
        initView()
    }

    override fun onResume() {
        super.onResume()
        launchUI {
            // The result is a nullable Boolean, so a timeout (null) counts as not connected, and
            // the user stays on this screen.
            if (connectedToDevice().await() == true) {
                val target = Louie.target
                if (target != null) {
                    val intent = Intent(this@LouieWifiActivity, target)
                    Louie.data?.let { intent.putExtras(it) }
                    startActivity(intent)
                    // Clearing the pending target and data means the stored destination is used
                    // only once.
                    Louie.target = null
                    Louie.data = null
                } else {
                    startActivity<LouieLiveActivity>()
                }
                finish()
            }
        }
    }

    private fun initView() {
        setStatusBarDark()
        findViewById<ImageView>(R.id.backIv).singleClick { finish() }
        findViewById<Button>(R.id.nextBtn).singleClick { next() }
    }

    private fun next() {
        startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
    }

    private fun connectedToDevice() = asyncIO {
        // If the status query takes longer than 2000 ms, the block yields null instead of a
        // Boolean.
        withTimeoutOrNull(2000L) {
            when (asyncIO { NVTKitModel.qryCardStatus() }.await()) {
                "0" -> {
                    // The card messages are shown from a UI coroutine because this code runs on
                    // the IO dispatcher.
                    launchUI { App.toast("设备未插入SD卡") }
                    false
                }
                "1" -> true
                "2" -> {
                    launchUI { App.toast("设备SD卡错误") }
                    false
                }
                else -> {
                    launchUI { App.toast("设备SD卡错误") }
                    false
                }
            }
        }
    }
}
