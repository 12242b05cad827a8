/*
 * Builds the privacy settings screen. The back icon finishes the activity, the privacy policy row
 * opens the policy through WebViewActivity.startPrivacy, and the delete account row starts
 * DeleteAccountActivity.
 */
package com.tornevel.rescue.module.me.privacy

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.extension.singleClick
import com.tornevel.rescue.ui.WebViewActivity
import org.jetbrains.anko.startActivity

class PrivacySettingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_setting)

        initView()
    }

    private fun initView() {
        val backIv = findViewById<ImageView>(R.id.backIv)
        backIv.singleClick {
            finish()
        }

        val privacyPolicyLayout: LinearLayout = findViewById(R.id.privacyPolicyView)
        privacyPolicyLayout.singleClick {
            // The qualified this explicitly passes the activity as the Context that startPrivacy
            // receives from inside the click lambda.
            WebViewActivity.startPrivacy(this@PrivacySettingActivity)
        }
        val deleteAccountLayout: LinearLayout = findViewById(R.id.deleteAccountView)
        deleteAccountLayout.singleClick {
            // Anko's reified startActivity builds the intent from the type argument, and no extras
            // are passed.
            startActivity<DeleteAccountActivity>()
        }
    }

}
