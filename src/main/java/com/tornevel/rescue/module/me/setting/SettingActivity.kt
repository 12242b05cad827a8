/*
 * Builds the settings screen and wires its back, sign-out and notice rows to handlers, where the
 * notice row starts an Alipay payment. Each payment flow fetches products, creates an order for
 * the first product and the stored user, then hands that order to the payment SDK. awaitData turns
 * each deferred result into data or an exception according to a FailAttitude, so a failed step
 * ends the rest of its coroutine.
 */
package com.tornevel.rescue.module.me.setting

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.alipay.sdk.app.PayTask
import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.launch
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.TornevelHttpResult
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.store.UserStore
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import kotlinx.coroutines.Deferred

import timber.log.Timber

class SettingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarDark()
        setContentView(R.layout.activity_setting)
        initView()
    }

    /**
     * setContentView must already have run, as onCreate does, or these lookups find no views.
     */
    private fun initView() = launchUI {
        findViewById<ImageView>(R.id.backIv).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.signoutBtn).setOnClickListener {
            confirmSignout()
        }

        findViewById<RelativeLayout>(R.id.noticeLayout).setOnClickListener {
            testAlipay()
        }
    }

    /**
     * Sign-out runs only from the positive button; cancelling does nothing else.
     */
    fun confirmSignout() {
        MaterialDialog.Builder(this)
            .content("是否退出登录")
            .positiveText("确定")
            .negativeText("取消")
            .onPositive { _, _ ->
                App.signout()
            }
            .build()
            .show()
    }

    // 等待请求结果：成功返回数据，未授权则退出登录，其余按失败处理方式抛出异常或返回空实例
    private suspend inline fun <reified T> Deferred<TornevelHttpResult<T>>.awaitData(attitude: FailAttitude): T {
        val result = await()
        if (result.success) {
            return result.data as T
        }
        // Unauthorized is checked before the attitude, so it signs out and throws even under
        // IGNORE.
        if (result.unauthorized) {
            App.signout()
            throw Exception(result.message)
        }
        return when (attitude) {
            FailAttitude.LOG -> {
                Timber.i(result.message)
                throw Exception(result.message)
            }
            FailAttitude.TOAST -> {
                App.toast(result.message)
                throw Exception(result.message)
            }
            // IGNORE builds a fresh T by reflection, so T needs a public no-argument constructor
            // or this throws as well.
            FailAttitude.IGNORE -> T::class.java.newInstance()
            FailAttitude.NULL -> throw Exception(result.message)
        }
    }

    /**
     * Every awaitData here uses TOAST, so a failed step shows a toast and throws, ending the
     * coroutine before the SDK is called.
     */
    private fun testWechatPay() = launchUI {
        //微信支付
        val products = RescueService.getEcallProducts().awaitData(FailAttitude.TOAST)
        Timber.i(products.toString())
        //生成微信订单
        val WechatOrder =
            RescueService.createWechatOrder(products[0].productId, UserStore.loadUserInfo().userId)
                .awaitData(FailAttitude.TOAST)
        Timber.i(WechatOrder.toString())

        val api = WXAPIFactory.createWXAPI(this@SettingActivity, null)
        val appId = "YOUR_WECHAT_APP_ID"
        val regRet = api.registerApp(appId)

        // Each field is copied one-to-one from the server's orderInfo, signature included; the
        // client computes none of them.
        val request = PayReq()
        request.appId = WechatOrder.orderInfo.appId
        request.partnerId = WechatOrder.orderInfo.partnerId
        request.prepayId = WechatOrder.orderInfo.prepayId
        request.packageValue = WechatOrder.orderInfo.package_
        request.nonceStr = WechatOrder.orderInfo.nonceStr
        request.timeStamp = WechatOrder.orderInfo.timeStamp
        request.sign = WechatOrder.orderInfo.paySign

        // sendReq is called while this message is built, so the request is sent as part of
        // logging.
        Timber.i("wx register request = " + regRet + ", pay request bool = " + api.sendReq(request))

    }

    /**
     * This follows the same order flow as the WeChat one, but orderInfo is a single string passed
     * straight to payV2; true asks the SDK to show its loading indicator.
     */
    fun testAlipay() = launch {
        //获取商品列表
        val products = RescueService.getEcallProducts().awaitData(FailAttitude.TOAST)
        Timber.i(products.toString())
        //生成支付宝订单
        val AlipayOrder =
            RescueService.createAlipayOrder(products[0].productId, UserStore.loadUserInfo().userId)
                .awaitData(FailAttitude.TOAST)
        Timber.i(AlipayOrder.toString())

        val aliPay = PayTask(this@SettingActivity)
        val payResult = aliPay.payV2(AlipayOrder.orderInfo, true)

        // The SDK's result map is only logged, and nothing here acts on it.
        Timber.i(payResult.toString())
    }

}
