/*
 * Launch screen that shows a splash layout for two seconds and then routes the user. It goes to
 * MainActivity when logged in, otherwise to the guide on first run, otherwise to the entry screen.
 * On API 28 and above it also records whether the display has a cutout.
 */
package com.tornevel.rescue.module.splash

import android.os.Build
import android.os.Bundle

import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.module.login.EntryActivity
import com.tornevel.rescue.module.main.MainActivity
import com.tornevel.rescue.store.FirstTimeStore

import kotlinx.coroutines.delay

import org.jetbrains.anko.startActivity

import timber.log.Timber

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarDark()
        setContentView(R.layout.activity_splash)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Cutouts are only reported from API 28 (P). hasNotch is only ever set to true
            // here, never reset to false.
            window.decorView.setOnApplyWindowInsetsListener { v, insets ->
                val displayCutout = v.rootWindowInsets.displayCutout
                if (displayCutout != null) {
                    Timber.i("hasNotch")
                    hasNotch = true
                }
                // The insets are returned unchanged, so the listener only inspects them and does
                // not consume them.
                insets
            }
        }

        launchUI {
            delay(2000)
            // Login is checked first, so a logged-in user goes straight to MainActivity even if
            // the first-time flag is still set.
            when {
                App.hasLogin() -> startActivity<MainActivity>()
                FirstTimeStore.isFirstTimeToApp() -> startActivity<GuideActivity>()
                else -> startActivity<EntryActivity>()
            }

            // Finishing the splash keeps Back on the next screen from returning here.
            finish()
        }

    }
}
