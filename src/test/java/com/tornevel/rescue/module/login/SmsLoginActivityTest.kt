/*
 * Tests SMS login. A code from the server logs a signed-up user in. Malformed fields are marked on
 * the screen, and other bad input is refused with a toast.
 */
package com.tornevel.rescue.module.login

import android.view.View
import com.tornevel.rescue.App
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import com.tornevel.rescue.module.main.MainActivity
import com.tornevel.rescue.module.main.assertOpens
import com.tornevel.rescue.module.main.click
import com.tornevel.rescue.module.main.errorOf
import com.tornevel.rescue.module.main.settle
import com.tornevel.rescue.module.main.type
import com.tornevel.rescue.store.UserStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class SmsLoginActivityTest : AppTest() {

    @Test
    fun `an SMS code logs the user in`() {
        val mobile = newMobile().also { signUp(it) }
        UserStore.clear()
        val screen = start(SmsLoginActivity::class.java)
        screen.type(R.id.mobileEt, mobile)
        screen.click(R.id.sendCodeBtn)
        waitFor { !screen.findViewById<View>(R.id.sendCodeBtn).isEnabled }
        screen.type(R.id.codeEt, server.smsCode(mobile))
        screen.click(R.id.smsLoginBtn)
        assertOpens(MainActivity::class.java, nextStarted())
        assertEquals(mobile, UserStore.loadUserInfo().mobile)
    }

    @Test
    fun `bad fields are marked and the server's refusals shown`() {
        val screen = start(SmsLoginActivity::class.java)
        // Ten digits, one short of a mobile number.
        screen.type(R.id.mobileEt, "1380013800")
        screen.click(R.id.sendCodeBtn)
        waitFor { screen.errorOf(R.id.mobileTil) == "请输入正确的手机号" }
        val stranger = newMobile()
        screen.type(R.id.mobileEt, stranger)
        settle(600)
        screen.click(R.id.sendCodeBtn)
        // The toast alone is not enough: the earlier mobile error must also be cleared.
        waitFor { latestToast() == "用户不存在" && screen.errorOf(R.id.mobileTil) == null }
        screen.type(R.id.mobileEt, newMobile().also { signUp(it) })
        // Clearing the store after signUp makes the final hasLogin check depend on this screen
        // alone.
        UserStore.clear()
        screen.type(R.id.codeEt, "123")
        screen.click(R.id.smsLoginBtn)
        waitFor { screen.errorOf(R.id.codeTil) == "验证码有误，请重试" }
        // Six digits pass the local check, but no code was ever sent for this number, so the toast
        // reports it expired.
        screen.type(R.id.codeEt, "123456")
        settle(600)
        screen.click(R.id.smsLoginBtn)
        waitFor { latestToast() == "验证码已失效，请重新获取" }
        assertFalse(App.hasLogin())
    }
}
