/*
 * Signup screen: it validates the typed mobile number, password and verification code, asks the
 * server for a signup code, and then registers the user. initView attaches each click handler.
 * Each request runs inside launchUI, shows or clears error text on the input layouts, and then
 * awaits a RescueService call. Later steps run only after the earlier request succeeds, because a
 * failure throws out of the coroutine.
 */
package com.tornevel.rescue.module.login

import android.os.Bundle
import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.isCode
import com.tornevel.rescue.extension.isMobileNumber
import com.tornevel.rescue.extension.isPassword
import com.tornevel.rescue.extension.setErrorText
import com.tornevel.rescue.module.main.MainActivity
import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.ui.WebViewActivity
import kotlinx.android.synthetic.main.activity_quick_signup.*
import org.jetbrains.anko.startActivity
import timber.log.Timber

class QuickSignupActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarDark()
        setContentView(R.layout.activity_quick_signup)
        initView()
    }

    private fun initView() = launchUI {
        backIv.setOnClickListener { finish() }
        sendCodeBtn.setOnClickListener { requestSendCode() }
        signupBtn.setOnClickListener { requestSignup() }
        agreementTv.setOnClickListener { toAgreement() }
    }

    // 请求获取验证码
    private fun requestSendCode() = launchUI {
        // Input is trimmed before the check, so surrounding spaces do not make a valid number
        // fail.
        val mobile = mobileEt.text.toString().trim()
        if (!mobile.isMobileNumber()) {
            mobileTil.setErrorText("请输入正确的手机号")
            return@launchUI
        } else {
            // Clearing the error on valid input removes a stale message left by an earlier
            // attempt.
            mobileTil.setErrorText(null)
        }

        val deferred = RescueService.sendSignupCode(mobile)
        // The attitude is fixed to TOAST, so a failed request shows its message as a toast and
        // then throws.
        val attitude = FailAttitude.TOAST
        val result = deferred.await()
        // 请求失败时按 attitude 处理并中断
        if (!result.success) {
            // Unauthorized is checked before the attitude: the user is signed out and the
            // coroutine aborts.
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
                FailAttitude.IGNORE -> Void::class.java.newInstance()
                FailAttitude.NULL -> throw Exception(result.message)
            }
        }
        // The countdown starts only after the code request succeeded.
        sendCodeBtn.startCount()
    }

    // 快速注册
    private fun requestSignup() = launchUI {
        // Fields are checked in the order mobile, password, code; the first invalid field stops
        // the handler, and later fields keep whatever error text they already had.
        val mobile = mobileEt.text.toString().trim()
        if (!mobile.isMobileNumber()) {
            mobileTil.setErrorText("请输入正确的手机号")
            return@launchUI
        } else {
            mobileTil.setErrorText(null)
        }

        val password = passwordEt.text.toString().trim()
        if (!password.isPassword()) {
            passwordTil.setErrorText("密码至少6位")
            return@launchUI
        } else {
            passwordTil.setErrorText(null)
        }

        val code = codeEt.text.toString().trim()
        if (!code.isCode()) {
            codeTil.setErrorText("验证码有误，请重试")
            return@launchUI
        } else {
            codeTil.setErrorText(null)
        }

        val deferred = RescueService.signup(mobile, password, code)
        // Opening MainActivity happens only once this call returns without throwing.
        RescueService.getAndSaveUserInfo(deferred)
        startActivity<MainActivity>()
        // finish removes the signup screen so Back does not return to it.
        finish()
    }

    // 查看协议
    private fun toAgreement() {
        WebViewActivity.startAgreement(this)
    }

}
