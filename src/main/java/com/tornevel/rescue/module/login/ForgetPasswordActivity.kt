/*
 * Resets a forgotten password in two steps. The user requests a code for a checked mobile number,
 * then submits the mobile number, new password and code together. Fields are checked in order and
 * the first bad one shows its error on its input layout. An error is cleared as soon as its field
 * passes. Both requests go through awaitResult, which throws on failure, so any later steps run
 * only when the request succeeds.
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
import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.TornevelHttpResult
import com.tornevel.rescue.network.rescue.RescueService

import kotlinx.android.synthetic.main.activity_forget_password.*
import kotlinx.coroutines.Deferred

import timber.log.Timber

/**
 * 等待请求结果；失败时按 [attitude] 处理，未授权时退出登录
 */
private suspend inline fun <reified T> Deferred<TornevelHttpResult<T>>.awaitResult(
    attitude: FailAttitude = FailAttitude.LOG
): T? {
    // On success the data is returned as is, and it may be null. An unauthorized result signs the
    // user out and throws, whatever attitude was passed.
    val result = await()
    if (result.success) {
        return result.data
    }
    if (result.unauthorized) {
        App.signout()
        throw Exception(result.message)
    }
    // LOG, TOAST and NULL all throw the server message; LOG also logs it and TOAST also shows it.
    // Only IGNORE returns a value.
    return when (attitude) {
        FailAttitude.LOG -> {
            Timber.i(result.message)
            throw Exception(result.message)
        }
        FailAttitude.TOAST -> {
            App.toast(result.message)
            throw Exception(result.message)
        }
        // IGNORE builds a fresh T by reflection. This needs an accessible no-arg constructor;
        // otherwise newInstance itself throws.
        FailAttitude.IGNORE -> T::class.java.newInstance()
        FailAttitude.NULL -> throw Exception(result.message)
    }
}

class ForgetPasswordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 设置状态栏
        setStatusBarDark()
        setContentView(R.layout.activity_forget_password)
        initView()
    }

    private fun initView() {
        backIv.setOnClickListener { finish() }
        sureBtn.setOnClickListener { sure() }
        sendCodeBtn.setOnClickListener { sendCode() }
    }

    private fun sendCode() = launchUI {
        val mobile = mobileEt.text.toString().trim()
        if (!mobile.isMobileNumber()) {
            mobileTil.setErrorText("请输入正确的手机号")
            return@launchUI
        }
        mobileTil.setErrorText(null)
        // If the request fails, awaitResult throws and startCount is never reached, so the
        // countdown starts only after a code is actually sent.
        RescueService.sendForgetPasswordCode(mobile).awaitResult()
        sendCodeBtn.startCount()
    }

    private fun sure() = launchUI {
        val mobile = mobileEt.text.toString().trim()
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
        val code = codeEt.text.toString().trim()
        if (!code.isCode()) {
            codeTil.setErrorText("验证码有误，请重试")
            return@launchUI
        }
        codeTil.setErrorText(null)
        // A failed reset throws here, which skips the success toast and finish and leaves the form
        // open for another try.
        RescueService.forgetPassword(mobile, password, code).awaitResult()
        App.toast("修改成功")
        finish()
    }
}
