/*
 * Handles password and WeChat sign-in: when App.hasLogin() reports true, creation forwards
 * straight to MainActivity, otherwise it wires the form's buttons and pre-fills the mobile field.
 * Password login checks both fields locally, shows inline errors, then calls RescueService to log
 * in and save the user info before opening MainActivity. WeChat login suspends on a deferred that
 * App.wechatLogin completes, then logs in with the returned union id. Each successful path
 * finishes this screen, so back does not return to it.
 */
package com.tornevel.rescue.module.login

import android.content.Context
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.getTextValue
import com.tornevel.rescue.extension.isMobileNumber
import com.tornevel.rescue.extension.isPassword
import com.tornevel.rescue.extension.setCursorLocationEnd
import com.tornevel.rescue.extension.setErrorText
import com.tornevel.rescue.extension.singleClick
import com.tornevel.rescue.module.main.MainActivity
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.wxapi.WxInfo
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.coroutines.CompletableDeferred
import org.jetbrains.anko.startActivity
import timber.log.Timber

class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarDark()
        setContentView(R.layout.activity_login)

        // Checked before initView, so a signed-in user never gets the form's listeners or
        // pre-filled mobile.
        if (App.hasLogin()) {
            startActivity<MainActivity>()
            finish()
            return
        }
        initView(intent.getStringExtra(MOBILE))
    }

    /**
     * initMobile comes from the MOBILE extra and is null when the screen is opened without
     * startWithMobile.
     */
    private fun initView(initMobile: String?) = launchUI {
        backIv.setOnClickListener { finish() }
        resetTv.singleClick {
            startActivity<ForgetPasswordActivity>()
        }
        smsLoginTv.singleClick {
            toSmsLogin()
        }
        loginBtn.singleClick {
            requestLogin()
        }
        wechatLoginIv.singleClick {
            wechatLogin()
        }
        showPswCb.setOnCheckedChangeListener { _, isChecked ->
            passwordEt.transformationMethod = if (isChecked) {
                //隐藏密码
                PasswordTransformationMethod.getInstance()
            } else {
                //显示密码
                HideReturnsTransformationMethod.getInstance()
            }
            passwordEt.postInvalidate()
            // Swapping the transformation method rebuilds the field's text display, so the cursor
            // is moved back to the end.
            passwordEt.setCursorLocationEnd()
        }
        mobileEt.setText(initMobile)
        mobileEt.setCursorLocationEnd()
    }

    fun requestLogin() = launchUI(true) {
        val mobile = mobileEt.text.toString().trim()
        // Fields are checked in order and the first failure stops the request; an error is cleared
        // only once its own field passes, so a corrected mobile loses its error even when the
        // password then fails.
        if (!mobile.isMobileNumber()) {
            mobileTil.setErrorText("请输入正确的手机号")
            return@launchUI
        }
        mobileTil.setErrorText(null)
        val password = passwordEt.text.toString().trim()
        if (!password.isPassword()) {
            passwordTil.setErrorText("密码至少6位")
            return@launchUI
        }
        passwordTil.setErrorText(null)
        //调登录接口
        RescueService.login(mobile, password).let {
            RescueService.getAndSaveUserInfo(it)
        }
        startActivity<MainActivity>()
        finish()
    }

    fun toSmsLogin() {
        // The typed mobile is carried over to the SMS screen, and this screen is finished so the
        // two login screens don't stack.
        SmsLoginActivity.startWithMobile(this, mobileEt.getTextValue())
        finish()
    }

    fun wechatLogin() = launchUI(true) {
        //调方法 获取到union id
        val wxDeferred = CompletableDeferred<WxInfo?>()
        App.wechatLogin(wxDeferred)
        // A null result is the only failure signal from App.wechatLogin here, so any null stops
        // the flow with a toast.
        val wxInfo = wxDeferred.await()
        if (wxInfo == null) {
            App.toast("微信登录失败")
            return@launchUI
        }
        //调登录接口 使用union id登录
        val msg = RescueService.loginByThree(wxInfo.unionId).await()
        Timber.i("wxLogin fail msg = $msg")
        if (!msg.success) {
            // Only this code leads to WechatBindPhoneActivity with the WeChat info; any other
            // failure just shows the server's message.
            if (msg.code == "AU003404") {
                WechatBindPhoneActivity.start(this@LoginActivity, wxInfo)
                finish()
            } else {
                App.toast(msg.message)
            }
        } else {
            RescueService.loginByThree(wxInfo.unionId).let {
                RescueService.getAndSaveUserInfo(it)
            }
            startActivity<MainActivity>()
            finish()
        }
    }


    companion object {
        /**
         * Extra key shared by startWithMobile for writing and onCreate for reading.
         */
        private const val MOBILE = "mobile"

        fun startWithMobile(context: Context, mobile: String) {
            context.startActivity<LoginActivity>(
                MOBILE to mobile
            )
        }
    }
}
