/*
 * Checks on creation whether the device is reachable and has a usable SD card, and sends the user
 * to the guide screen when it is not. The status query runs off the UI thread and is capped at two
 * seconds. Subclasses override the mist hooks, which bracket the check.
 */
package com.tornevel.rescue.module.louie

import android.os.Bundle
import com.ntk.nvtkit.NVTKitModel
import com.tornevel.rescue.App
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.asyncIO
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.module.louie.guide.LouieGuideActivity
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.anko.startActivity

abstract class BaseLouieActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launchUI {
            showMist()
            val connected = connectedToDevice().await()
            // A null from the timeout counts as not connected, just like false.
            if (connected != true) {
                // Keeps this screen's class and extras in Louie so they stay available after
                // finish().
                Louie.target = this@BaseLouieActivity::class.java
                Louie.data = intent.extras
                startActivity<LouieGuideActivity>()
                finish()
            } else {
                hideMist()
            }
        }
    }

    private fun connectedToDevice() = asyncIO {
        // Yields null if the card status query takes longer than 2000 ms.
        withTimeoutOrNull(2000) {
            // Only "1" means connected. "0", "2" and any other value show a toast and give false.
            when (asyncIO { NVTKitModel.qryCardStatus() }.await()) {
                "0" -> {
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

    open fun showMist() {}

    open fun hideMist() {}

}
