/*
 * SMS-code login screen: it checks the typed mobile number and code, calls RescueService to send a
 * code or log in, saves the user info, then opens MainActivity and closes itself. WeChat login
 * waits on a deferred that App.wechatLogin completes. The returned unionId is then used for a
 * third-party login, or sends the user to a phone-binding screen. Links switch to password login
 * with the typed number or open password reset. Handlers run inside launchUI blocks, and
 * return@launchUI stops a handler once a field error is shown.
 */
package com.tornevel.rescue.module.login

import android.content.Context
import android.os.Bundle

import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.getTextValue
import com.tornevel.rescue.extension.isCode
import com.tornevel.rescue.extension.isMobileNumber
import com.tornevel.rescue.extension.setCursorLocationEnd
import com.tornevel.rescue.extension.setErrorText
import com.tornevel.rescue.extension.singleClick
import com.tornevel.rescue.module.main.MainActivity
import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.wxapi.WxInfo

import kotlinx.android.synthetic.main.activity_sms_login.*
import kotlinx.coroutines.CompletableDeferred

import org.jetbrains.anko.startActivity

import timber.log.Timber

class SmsLoginActivity : BaseActivity() {
    companion object {
        private const val MOBILE = "mobile"
        /**
         * Opens this screen with the number prefilled; onCreate reads it back under the same
         * MOBILE key.
         */
        fun startWithMobile(context: Context, mobile: String) {
            context.startActivity<SmsLoginActivity>(MOBILE to mobile)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarDark()
        setContentView(R.layout.activity_sms_login)
        initView(intent.getStringExtra(MOBILE))
    }

    /**
     * Wires the click handlers and prefills the mobile field, putting the cursor after the given
     * number so typing continues from its end.
     */
    private fun initView(initMobile: String?) = launchUI {
        backIv.setOnClickListener {
            finish()
        }
        sendCodeBtn.singleClick {
            requestSendCode()
        }
        smsLoginBtn.singleClick {
            requestSmsLogin()
        }
        resetTv.singleClick {
            toReset()
        }
        pwdLoginTv.singleClick {
            toPwdLogin()
        }
        wechatLoginIv.singleClick {
            wechatLogin()
        }
        mobileEt.run {
            setText(initMobile)
            setCursorLocationEnd()
        }
    }


    /**
     * Checks the number, asks the server for a code, and starts the button's countdown only if the
     * request did not throw; the unauthorized, LOG, TOAST and NULL branches all throw, which skips
     * the countdown.
     */
    fun requestSendCode() = launchUI(true) {
        mobileEt.text.toString().trim().let {
            if (!it.isMobileNumber()) {
                mobileTil.setErrorText("请输入正确的手机号")
                return@launchUI
            }
            mobileTil.setErrorText(null)
            // Fixed to TOAST, so a failed request that is not unauthorized shows its message as a
            // toast and then throws.
            val attitude = FailAttitude.TOAST
            val result = RescueService.sendLoginCode(it).await()
            // A failed request signs out when unauthorized, otherwise it is reported as the attitude says
            if (!result.success) {
                if (result.unauthorized) {
                    App.signout()
                    throw Exception(result.message)
                }
                when (attitude) {
                    FailAttitude.LOG -> {
                        Timber.i(result.message)
                        throw Exception(result.message)
                    }
                    FailAttitude.TOAST -> {
                        App.toast(result.message)
                        throw Exception(result.message)
                    }
                    FailAttitude.IGNORE -> {
                        Void::class.java.newInstance()
                    }
                    FailAttitude.NULL -> throw Exception(result.message)
                }
            }
        }

        sendCodeBtn.startCount()
    }


    /**
     * Stops at the first invalid field and sets the error on that field's layout, clearing it when
     * the input is valid; a valid number with a bad code shows only the code error.
     */
    fun requestSmsLogin() = launchUI(true) {
        val mobileValue = mobileEt.text.toString().trim().let {
            if (!it.isMobileNumber()) {
                mobileTil.setErrorText("请输入正确的手机号")
                return@launchUI
            }
            mobileTil.setErrorText(null)
            it
        }
        val codeValue = codeEt.text.toString().trim().let {
            if (!it.isCode()) {
                codeTil.setErrorText("验证码有误，请重试")
                return@launchUI
            }
            codeTil.setErrorText(null)
            it
        }
        // The result of smsLogin is passed to getAndSaveUserInfo before MainActivity is opened.
        RescueService.smsLogin(mobileValue, codeValue).also {
            RescueService.getAndSaveUserInfo(it)
        }
        startActivity<MainActivity>()
        finish()
    }

    /**
     * App.wechatLogin completes the deferred; a null WxInfo falls through to the failure toast at
     * the end.
     */
    fun wechatLogin() = launchUI(true) {
        val deferred = CompletableDeferred<WxInfo?>()
        App.wechatLogin(deferred)
        deferred.await()?.also {
            RescueService.loginByThree(it.unionId).await().also { result ->
                if (result.success) {
                    RescueService.getAndSaveUserInfo(
                            RescueService.loginByThree(it.unionId)
                    )
                    startActivity<MainActivity>()
                    finish()
                } else if (result.code == "AU003404") {
                    WechatBindPhoneActivity.start(this@SmsLoginActivity, it)
                    finish()
                } else {
                    App.toast(result.message)
                }
            }
        } ?: App.toast("微信登录失败")
    }


    /**
     * Passes the typed number on to password login and finishes this screen, so pressing back does
     * not return here.
     */
    fun toPwdLogin() {
        LoginActivity.startWithMobile(this, mobileEt.getTextValue())
        finish()
    }

    /**
     * Reset opens on top without finishing this screen, so pressing back comes back to SMS login.
     */
    fun toReset() {
        startActivity<ForgetPasswordActivity>()
    }

}
