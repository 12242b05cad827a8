/*
 * Drives WeChat login with WeChat faked. installWechat registers its package, and answer plays
 * WeChat's reply by handing an auth response to WXEntryActivity, which must then finish. A code
 * for an unbound account leads through phone binding, and afterwards the same code logs in
 * directly. A refused code and a cancelled sign-in both fail with the same toast.
 */
package com.tornevel.rescue.module.login

import android.content.pm.PackageInfo
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tornevel.rescue.App
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import com.tornevel.rescue.module.main.MainActivity
import com.tornevel.rescue.module.main.assertOpens
import com.tornevel.rescue.module.main.click
import com.tornevel.rescue.module.main.nextOwn
import com.tornevel.rescue.module.main.type
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.network.wait
import com.tornevel.rescue.store.UserStore
import com.tornevel.rescue.wxapi.WXEntryActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** WeChat is installed; its answer to a sign-in request is what [answer] delivers. */
fun AppTest.installWechat() = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })

/** WeChat's answer, delivered to the app's WXEntryActivity as WeChat does. */
fun AppTest.answer(code: String?, errCode: Int = BaseResp.ErrCode.ERR_OK) {
    // Each answer gets a fresh entry screen, since each must finish after handling one response.
    val entry = start(WXEntryActivity::class.java)
    // A null code with ERR_USER_CANCEL plays a sign-in the user cancelled.
    entry.onResp(SendAuth.Resp().apply { this.code = code; this.errCode = errCode })
    assertTrue(entry.isFinishing)
}

class WechatLoginTest : AppTest() {

    @Before
    fun wechat() = installWechat()

    @Test
    fun `an unbound WeChat binds a phone and logs in, and later logs in directly`() {
        start(SmsLoginActivity::class.java).click(R.id.wechatLoginIv)
        answer("wx-code-new")
        // The first answer belongs to no bound account, so the app asks for a phone number to
        // bind.
        val bind = start(WechatBindPhoneActivity::class.java, nextOwn().also { assertOpens(WechatBindPhoneActivity::class.java, it) })
        val mobile = newMobile()
        bind.type(R.id.mobileEt, mobile)
        bind.click(R.id.sendCodeBtn)
        waitFor { server.smsCode(mobile) != null }
        bind.type(R.id.codeEt, server.smsCode(mobile))
        bind.click(R.id.sureBtn)
        assertOpens(MainActivity::class.java, nextOwn())
        // The stored user must carry the bound number and also the union id and nickname of the
        // WeChat account.
        UserStore.loadUserInfo().run {
            assertEquals(mobile, this.mobile)
            assertEquals("u-new-02", unionId)
            assertEquals("新用户小林", nickName)
        }
        UserStore.clear()
        start(SmsLoginActivity::class.java).click(R.id.pwdLoginTv)
        start(LoginActivity::class.java, nextOwn()).click(R.id.wechatLoginIv)
        answer("wx-code-new")
        assertOpens(MainActivity::class.java, nextOwn())
        assertEquals(mobile, UserStore.loadUserInfo().mobile)
        // Unbinding returns the WeChat account to unbound, which the first half of this test needs
        // on every run.
        runBlocking { RescueService.unBindWechat("u-new-02").wait() }
    }

    @Test
    fun `a code WeChat's service refuses, or a cancelled sign-in, fails the login`() {
        val screen = start(SmsLoginActivity::class.java)
        screen.click(R.id.wechatLoginIv)
        answer("not-a-code")
        waitFor { latestToast() == "微信登录失败" }
        // Both failures show the same text, so only the toast count proves that a second toast
        // appeared.
        val shown = ShadowToast.shownToastCount()
        Thread.sleep(600)
        screen.click(R.id.wechatLoginIv)
        answer(null, BaseResp.ErrCode.ERR_USER_CANCEL)
        // The test also waits for the loading indicator to close after the cancel.
        waitFor { ShadowToast.shownToastCount() == shown + 1 && !screen.loadingShowing }
        assertEquals("微信登录失败", latestToast())
        assertFalse(App.hasLogin())
    }
}
