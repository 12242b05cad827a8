/*
 * Replays the payment answer WeChat sends, here a cancelled PayResp, through the open SDK's
 * MMessageActV2, and checks that WXPayEntryActivity finishes after handling it.
 */
package com.tornevel.rescue.wxapi

import android.os.Bundle
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tornevel.rescue.AppTest
import org.junit.Assert.assertTrue
import org.junit.Test

class WXPayEntryActivityTest : AppTest() {

    @Test
    fun closesOnWechatsPayAnswer() {
        // What WeChat does after a payment: it sends its answer to the app's WXPayEntryActivity.
        val answer = Bundle().also { PayResp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL; prepayId = "wx1" }.toBundle(it) }
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = WXPayEntryActivity::class.java.name
            content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID"
            bundle = answer
        })
        // The SDK's intent handling expects this token extra on intents that come from WeChat, so
        // it is set on the captured intent before the activity starts.
        val fromWechat = nextStarted().putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
        assertTrue(start(WXPayEntryActivity::class.java, fromWechat).isFinishing)
    }
}
