/*
 * Logs whatever the WeChat SDK delivers to this activity, then closes it. onCreate builds its own
 * API instance, registers it and hands it the launching intent. The SDK then calls onResp or
 * onReq, and only onResp finishes the activity.
 */
package com.tornevel.rescue.wxapi

import android.os.Bundle

import com.tornevel.rescue.base.BaseActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import timber.log.Timber

class WXPayEntryActivity : BaseActivity(), IWXAPIEventHandler {
    override fun onResp(resp: BaseResp?) {
        Timber.i("wx error code = ${resp?.errCode}")
        Timber.i(resp.toString())
        finish()
    }

    override fun onReq(req: BaseReq?) {
        Timber.i(req.toString())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val wxapi = WXAPIFactory.createWXAPI(this, null)
        wxapi.registerApp("YOUR_WECHAT_APP_ID")
        wxapi.handleIntent(intent, this)
    }
}
