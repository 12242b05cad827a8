/*
 * Shows a car insurance expiry reminder and lets the user turn SMS alerts on or off. The starter
 * puts the InsuranceInfo into the intent as a JSON string. onCreate parses it back and closes the
 * screen if there is none. Otherwise it wires the click handlers and fetches fresh info from
 * RescueService, which refreshInfo then draws. Toggling SMS changes the icon and the local flag
 * before sending 1 or 0 to the server, and turning it off first asks for confirmation.
 */
package com.tornevel.rescue.module.me.insurance

import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.wait
import com.tornevel.rescue.network.rescue.InsuranceInfo
import com.tornevel.rescue.network.rescue.RescueService

import kotlinx.android.synthetic.main.activity_insurance_remind.*

import org.jetbrains.anko.startActivity

class InsuranceRemindActivity: BaseActivity(){

    companion object {
        private const val INS_INFO = "insuranceInfo"

        /**
         * When insuranceInfo is null no extra is added, so the started screen finishes itself at
         * once in onCreate.
         */
        fun startInsuranceRemind(context : BaseActivity, insuranceInfo : InsuranceInfo? = null){
            if(insuranceInfo != null){
                context.startActivity<InsuranceRemindActivity>( INS_INFO to Gson().toJson(insuranceInfo) )
            }else {
                context.startActivity<InsuranceRemindActivity>()
            }
        }
    }

    var insuranceInfo : InsuranceInfo? = null

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_insurance_remind)
        // The extra is read twice, once to test for null and once to parse it with Gson.
        insuranceInfo = if (intent?.getStringExtra(INS_INFO) != null)
            Gson().fromJson(intent?.getStringExtra(INS_INFO),InsuranceInfo::class.java) else null
        // Without parsed info the screen closes, so initView and the network fetch never run.
        if (insuranceInfo == null) finish()
        else initView()
    }

    private fun initView() = launchUI {
        backIv.setOnClickListener { finish() }
        buyInsuranceBtn.setOnClickListener { startActivity<BuyInsuranceActivity>() }
        modifyIv.setOnClickListener {
            InsuranceSettingActivity.startInsuranceSetting(this@InsuranceRemindActivity,
                    insuranceInfo)
            // This screen closes after opening the settings screen, so going back from settings
            // does not return here.
            finish()
        }
        smsAlertIv.setOnClickListener {
            // The current flag picks the direction: if SMS is on, a confirmation dialog runs
            // before switching it off; if it is off, it switches on directly.
            if(insuranceInfo!!.smsSwitch){
                showSwitchDialog()
            }else requestSwitch(true)
        }
        requestInsuranceInfo()
    }

    private fun refreshInfo(){
        // isOk decides between the countdown layout with the SMS switch shown and the expired
        // layout with the switch hidden.
        with(insuranceInfo!!){
            if(isOk()){
                insTitleTv.text = "距离保险到期还有"
                insTitleTv.setTextColor(ContextCompat.getColor(this@InsuranceRemindActivity,R.color.text_dark))
                insSubtitleTv.text = "请在保险到期前30天办理"
                insSubtitleTv.setTextColor(ContextCompat.getColor(this@InsuranceRemindActivity,R.color.edit_hint))
                insRemainingTv.text = remainingDays
                insRemainingTv.setTextColor(ContextCompat.getColor(this@InsuranceRemindActivity,
                    R.color.text_dark))
                smsAlertIv.visibility = View.VISIBLE
                smsAlertIv.setImageResource(if(smsSwitch) R.drawable.icon_slide_on
                else R.drawable.icon_slide_off)
            }else{
                insTitleTv.text = "您的车险保单"
                insTitleTv.setTextColor(ContextCompat.getColor(this@InsuranceRemindActivity,R.color.edit_hint))
                insSubtitleTv.text = "请重新设置保单到期提醒"
                insSubtitleTv.setTextColor(ContextCompat.getColor(this@InsuranceRemindActivity,R.color.text_alert))
                insRemainingTv.text = "已过期"
                insRemainingTv.setTextColor(ContextCompat.getColor(this@InsuranceRemindActivity,R.color.edit_hint))
                smsAlertIv.visibility = View.GONE
            }
            expireDateTv.text = expireDate
            insCompanyTv.text = company
        }
    }

    fun showSwitchDialog(){
        MaterialDialog.Builder(this)
                .title("关闭短信提醒")
                .content("车险到期前\u0020" + 30 + "\u0020天\u0020将无法通过短信方式为您进行提醒")
                .positiveText("确定关闭")
                .negativeText("取消")
                .onPositive { _, _ -> requestSwitch(false) }
                .build()
                .show()
    }

    fun requestInsuranceInfo() = launchUI {
        // The fetched value replaces the one parsed from the intent, and refreshInfo draws only
        // from it.
        insuranceInfo =  RescueService.getInsInfo()
            .wait(FailAttitude.LOG)
        refreshInfo()
    }

    fun requestSwitch(switch : Boolean) = launchUI {
        // The icon and the local flag change before the server call, so the view updates without
        // waiting on the network.
        smsAlertIv.setImageResource(
                if (switch) R.drawable.icon_slide_on
                else R.drawable.icon_slide_off)
        insuranceInfo!!.smsSwitch = switch
        // The server takes the switch as 1 for on and 0 for off.
        RescueService.updateInsSmsSwitch(
                if (switch) 1 else 0
        ).wait(FailAttitude.LOG)
    }

}
