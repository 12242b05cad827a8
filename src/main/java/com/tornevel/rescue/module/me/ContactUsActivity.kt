/*
 * Contact screen. Back closes it, and tapping the phone group opens the dialer with the number
 * that phoneTv displays.
 */
package com.tornevel.rescue.module.me

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity

import kotlinx.android.synthetic.main.activity_contact_us.*

/**
 * 联系我们
 */
class ContactUsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarDark()
        setContentView(R.layout.activity_contact_us)

        backIv.setOnClickListener {
            finish()
        }

        phoneGroup.setOnClickListener {
            startActivity(Intent(Intent.ACTION_DIAL).apply {
                // The text is trimmed so surrounding whitespace stays out of the tel: URI.
                // ACTION_DIAL only prefills the dialer and needs no call permission.
                data = Uri.parse("tel:" + phoneTv.text.toString().trim())
            })
        }
    }
}
