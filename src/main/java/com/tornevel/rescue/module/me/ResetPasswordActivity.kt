/*
 * Resets the user's password from a form whose phone field is prefilled with the stored user's
 * mobile number. The send-code handler checks the phone number, requests a reset code and then
 * starts the button's countdown. The confirm handler checks the phone, password and code fields,
 * calls resetPassword, saves the returned token, shows a toast and closes the screen. Both
 * handlers run in launchUI coroutines.
 */
package com.tornevel.rescue.module.me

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
import com.tornevel.rescue.network.wait
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.store.UserStore
import kotlinx.android.synthetic.main.activity_reset_password.*

class ResetPasswordActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarDark()
        setContentView(R.layout.activity_reset_password)
        initView()
    }

    /******************************************************************************************************
     *
     *                                           初始化
     *
     ******************************************************************************************************/

    private fun initView() {
        // Only prefills the field, so the user can still edit it; each handler rereads and trims
        // the text on every tap.
        mobileEt.setText(UserStore.loadUserInfo().mobile)
        backIv.setOnClickListener {
            finish()
        }
        sureBtn.setOnClickListener {
            sure()
        }
        sendCodeBtn.setOnClickListener { sendCode() }
    }
    /******************************************************************************************************
     *
     *                                           功能点
     *
     ******************************************************************************************************/

    private fun sendCode() = launchUI {
        val phone = mobileEt.text.toString().trim()
        // An invalid number shows the error and returns before any request is made, while a valid
        // one clears an error left from an earlier tap.
        if (!phone.isMobileNumber()) {
            mobileTil.setErrorText("请输入正确的手机号")
            return@launchUI
        } else {
            mobileTil.setErrorText(null)
        }

        // The countdown starts only after wait returns; how a failed request ends this
        // coroutine under FailAttitude.LOG decides whether the button still locks.
        RescueService.sendResetPasswordCode(phone).wait(FailAttitude.LOG)

        sendCodeBtn.startCount()
    }

    // The checks run in the order phone, password, code, and the first failure returns at once, so
    // later fields keep whatever error text they showed before.
    private fun sure() = launchUI {
        val phone = mobileEt.text.toString().trim()
        if (!phone.isMobileNumber()) {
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

        // The token from wait is saved before the toast and finish, so it is stored by the time
        // the screen closes.
        val token = RescueService.resetPassword(password, code).wait(FailAttitude.LOG)
        App.saveToken(token)
        App.toast("修改成功")
        finish()
    }
}
