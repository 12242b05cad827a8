/*
 * Collects the user's and an emergency contact's details and submits them to
 * RescueService.activeEcall, together with the default vehicle and the first bound device. On
 * success it toasts and replaces itself with MainActivity. Clicks reach active(), which runs the
 * field checks in order and leaves the launchUI block at the first failure, so each click shows at
 * most one toast. skip() opens the same MainActivity without submitting anything.
 */
package com.tornevel.rescue.module.rescue

import android.os.Bundle
import android.widget.EditText

import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.getTextValue
import com.tornevel.rescue.extension.isMobileNumber
import com.tornevel.rescue.extension.singleClick
import com.tornevel.rescue.module.main.MainActivity
import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.network.wait
import com.tornevel.rescue.store.UserStore

import kotlinx.android.synthetic.main.activity_rescue_activate.*
import kotlinx.coroutines.Job

import org.jetbrains.anko.startActivity

/**
 * 紧急救援激活页（次日生效）
 *
 * 填写本人及紧急联系人信息后提交激活，成功后进入首页并 finish。
 */
class RescueActivateActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rescue_activate)
        initView()
    }

    private fun initView() {
        setStatusBarDark()
        backIv.singleClick { finish() }
        activeBtn.singleClick { active() }
        skipTv.singleClick { skip() }
    }

    /**
     * The check helpers return true when a field fails. An empty name therefore stops the submit
     * before the mobile number is checked.
     */
    private fun active(): Job = launchUI(true) {
        if (nameEt.checkEmpty("请输入姓名")) return@launchUI
        if (mobileEt.checkMobile("请输入正确的手机号")) return@launchUI
        if (contactNameEt.checkEmpty("请输入紧急联系人姓名")) return@launchUI
        if (contactPhoneEt.checkMobile("请输入正确的紧急联系人电话")) return@launchUI

        val binding = UserStore.loadBinding()
        val vehicle = binding.defaultVehicle!!
        // 取用户绑定的第一个设备 sn 提交激活
        val sn = binding.devices?.firstOrNull()?.sn ?: run {
            App.toast("设备为空"); return@launchUI
        }
        // The relationship field is sent as typed, with no check. A null plate number is sent as
        // an empty string.
        RescueService.activeEcall(
            vehicle.vehicleId,
            nameEt.getTextValue(),
            mobileEt.getTextValue(),
            contactNameEt.getTextValue(),
            contactPhoneEt.getTextValue(),
            contactRelationshipEt.getTextValue(),
            sn,
            vehicle.plateNum ?: ""
        ).wait(FailAttitude.TOAST)
        App.toast("激活成功，次日生效")
        startActivity<MainActivity>()
        // Finishing here removes this page, so going back from MainActivity does not return to the
        // form.
        finish()
    }

    private fun skip() {
        startActivity<MainActivity>()
        // Skipping leaves the same way as a successful activation, but nothing is submitted.
        finish()
    }

    /** 校验必填项；为空时提示并返回 true */
    private fun EditText.checkEmpty(msg: String): Boolean {
        return if (getTextValue().isEmpty()) {
            App.toast(msg)
            true
        } else {
            false
        }
    }

    /** 校验手机号；格式不正确时提示并返回 true */
    private fun EditText.checkMobile(msg: String): Boolean {
        // Any text that isMobileNumber rejects counts as a failure and returns true.
        return if (!getTextValue().isMobileNumber()) {
            App.toast(msg)
            true
        } else {
            false
        }
    }
}
