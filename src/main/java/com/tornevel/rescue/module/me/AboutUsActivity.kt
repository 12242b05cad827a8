/*
 * Shows the about screen. Back closes it, the agreement text opens the agreement web page, and the
 * version label is filled from a fixed string.
 */
package com.tornevel.rescue.module.me

import android.os.Bundle

import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.ui.WebViewActivity

import kotlinx.android.synthetic.main.activity_about_us.*

/**
 * 关于我们
 */
class AboutUsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarDark()
        setContentView(R.layout.activity_about_us)

        backIv.setOnClickListener {
            finish()
        }

        agreementTv.setOnClickListener {
            WebViewActivity.startAgreement(this@AboutUsActivity)
        }

        // Hard-coded literal, not read from package info, so it does not follow the app's build
        // version.
        versionTv.text = "V1.3.5"
    }
}
