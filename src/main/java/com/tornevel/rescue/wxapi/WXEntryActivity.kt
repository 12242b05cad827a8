/*
 * Receives WeChat SDK callbacks and turns sign-in results into calls on App. onCreate passes the
 * launching intent to App.wxapi, which calls onResp; a successful auth response passes its code to
 * App.getWechatUserInfo, any other auth error code cancels the login, and every response then
 * finishes the activity.
 */
package com.tornevel.rescue.wxapi

import android.os.Bundle

import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXEntryActivity : BaseActivity(), IWXAPIEventHandler {
    override fun onResp(resp: BaseResp?) {
        when (resp?.type) {
            ConstantsAPI.COMMAND_SENDAUTH -> { //微信授权拉取
                when (resp.errCode) {
                    BaseResp.ErrCode.ERR_OK -> {
                        // The cast relies on COMMAND_SENDAUTH responses being SendAuth.Resp
                        // objects.
                        val code = (resp as SendAuth.Resp).code
                        App.getWechatUserInfo(code)
                    }
                    // Cancelled or denied: the pending sign-in ends without a user.
                    else -> App.cancelWechatLogin()
                }
            }
            ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX -> {
                when (resp.errCode) {

                }
            }
        }
        // A null response also reaches this line and closes the screen.
        finish()
    }

    override fun onReq(req: BaseReq?) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wxentry)
        App.wxapi.handleIntent(intent, this)
    }
}
