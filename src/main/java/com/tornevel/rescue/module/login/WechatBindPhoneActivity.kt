/*
 * Lets a user who signed in through WeChat link a phone number to that account. The WxInfo passed
 * to start is read back in onCreate. The send button asks the server for a verification code for
 * the entered number, and the confirm button submits the code, the number and the WeChat identity
 * together. Both actions run in launchUI coroutines and check the number first, clearing the field
 * error once input is valid. After a bind, the activity opens MainActivity and closes itself.
 */
package com.tornevel.rescue.module.login

import android.content.Context
import android.os.Bundle
import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.isCode
import com.tornevel.rescue.extension.isMobileNumber
import com.tornevel.rescue.extension.setErrorText
import com.tornevel.rescue.module.main.MainActivity
import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.wxapi.WxInfo
import kotlinx.android.synthetic.main.activity_wechat_bind_phone.*
import org.jetbrains.anko.startActivity
import timber.log.Timber

class WechatBindPhoneActivity : BaseActivity() {

    companion object {
        /**
         * The whole serialized WxInfo travels under this extra name, so start and onCreate must
         * use the same key.
         */
        private const val KEY = "unionId"

        fun start(context: Context, wxInfo: WxInfo) {
            context.startActivity<WechatBindPhoneActivity>(KEY to wxInfo)
        }

    }

    private var wxInfo: WxInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarDark()
        setContentView(R.layout.activity_wechat_bind_phone)

        // The safe cast gives null when the extra is missing or of another type, and that null
        // leads to finish below.
        wxInfo = intent.getSerializableExtra(KEY) as? WxInfo
        if (wxInfo == null) {
            finish()
        }

        backIv.setOnClickListener { finish() }
        sendCodeBtn.setOnClickListener { sendCode() }
        sureBtn.setOnClickListener { bind() }
    }

    private fun sendCode() = launchUI {
        val mobile = mobileEt.text.toString().trim()
        if (!mobile.isMobileNumber()) {
            mobileTil.setErrorText("请输入正确的手机号")
            return@launchUI
        } else {
            mobileTil.setErrorText(null)
        }

        // The attitude is fixed to LOG, so a failed request is logged and then thrown, which ends
        // this coroutine.
        val attitude = FailAttitude.LOG
        val result = RescueService.sendBindPhoneCode(mobile).await()
        if (result.success) {
            result.data
        } else {
            // An unauthorized response signs the user out before aborting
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

        // Reached only after a successful request, because every LOG failure path throws first, so
        // the countdown never starts after a failed send.
        sendCodeBtn.startCount()
    }

    private fun bind() = launchUI {
        val mobile = mobileEt.text.toString().trim()
        if (!mobile.isMobileNumber()) {
            mobileTil.setErrorText("请输入正确的手机号")
            return@launchUI
        } else {
            mobileTil.setErrorText(null)
        }

        val code = codeEt.text.toString().trim()
        if (!code.isCode()) {
            codeTil.setErrorText("验证码有误，请重试")
            return@launchUI
        } else {
            codeTil.setErrorText(null)
        }

        // This check lets the wxInfo!! reads below run without a null exception.
        if (wxInfo == null) {
            App.toast("微信数据异常")
            return@launchUI
        }
        val deferred = RescueService.bindPhone(
            code,
            mobile,
            wxInfo!!.unionId,
            wxInfo!!.nickName,
            wxInfo!!.avatar
        )

        RescueService.getAndSaveUserInfo(deferred)

        // Finishing after starting MainActivity takes this screen off the back stack, so Back does
        // not return to it.
        startActivity<MainActivity>()
        finish()
    }

}
