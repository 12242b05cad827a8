/*
 * Acts as the app's first screen and routes the user on from here. A user who is already logged in
 * goes straight to MainActivity. Otherwise the signup and signin buttons are wired, and a dialog
 * about the user agreement and privacy policy is shown that cannot be dismissed. Both buttons and
 * the redirect finish this activity, so pressing back never returns to it.
 */
package com.tornevel.rescue.module.login

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ClickableSpan
import android.view.View

import com.afollestad.materialdialogs.MaterialDialog
import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.module.main.MainActivity
import com.tornevel.rescue.ui.WebViewActivity

import kotlinx.android.synthetic.main.activity_entry.*

import org.jetbrains.anko.startActivity

class EntryActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 设置状态栏
        setStatusBarDark()
        setContentView(R.layout.activity_entry)

        if (App.hasLogin()) {
            startActivity<MainActivity>()
            // Finishing after the redirect keeps the entry screen out of the back stack for
            // logged-in users.
            finish()
        } else {
            initView()
            showAgreementDialog()
        }
    }

    private fun initView() = launchUI {
        signupBtn.setOnClickListener {
            startActivity<QuickSignupActivity>()
            finish()
        }
        signinBtn.setOnClickListener {
            startActivity<SmsLoginActivity>()
            finish()
        }
    }

    /**
     * 显示用户协议和隐私条款
     */
    private fun showAgreementDialog() {
        val content = getString(R.string.agreement_dialog_content)
        val spannableString = SpannableString(content)
        // The offsets 82–90 and 91–97 are fixed character positions in agreement_dialog_content,
        // so editing that string means moving them too. If an end offset passes the string's
        // length, setSpan throws IndexOutOfBoundsException.
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                toAgreement()
            }
        }, 82, 90, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                toPrivacy()
            }
        }, 91, 97, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Agreeing only closes the dialog, while refusing finishes the activity. Because
        // cancelable(false) is set, back and outside taps cannot close it, so the user must pick
        // one of the two buttons.
        MaterialDialog.Builder(this)
            .title("服务协议和隐私政策")
            .content(spannableString)
            .positiveText("同意")
            .negativeText("拒绝")
            .negativeColor(Color.parseColor("#aac3cb"))
            .onNegative { _, _ ->
                finish()
            }
            .cancelable(false)
            .show()
    }

    private fun toPrivacy() {
        WebViewActivity.startPrivacy(this)
    }

    private fun toAgreement() {
        WebViewActivity.startAgreement(this)
    }

}
