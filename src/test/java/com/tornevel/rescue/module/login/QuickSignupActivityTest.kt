/*
 * Tests quick signup. A valid number gets a code, and that code plus a password signs the user up.
 * The new user has no vehicle yet, so the main screen sends them on to vehicle creation. Bad
 * fields must be marked before anything is sent, and refusals from the server show as toasts.
 * sendCode only types and taps, so callers wait for its effect.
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
import com.tornevel.rescue.module.vehicle.CreateAndCertifyVehicleActivity
import com.tornevel.rescue.store.UserStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class QuickSignupActivityTest : AppTest() {

    private fun sendCode(screen: QuickSignupActivity, mobile: String) {
        screen.type(R.id.mobileEt, mobile)
        screen.click(R.id.sendCodeBtn)
    }

    @Test
    fun `signing up saves the user and opens the main screen, which asks for a vehicle`() {
        val mobile = newMobile()
        val screen = start(QuickSignupActivity::class.java)
        sendCode(screen, mobile)
        // The code is read from the server only after the send button has turned disabled.
        waitFor { !screen.findViewById<View>(R.id.sendCodeBtn).isEnabled }
        screen.type(R.id.passwordEt, "secret1")
        screen.type(R.id.codeEt, server.smsCode(mobile))
        screen.click(R.id.signupBtn)
        assertOpens(MainActivity::class.java, nextStarted())
        assertEquals(mobile, UserStore.loadUserInfo().mobile)
        // Having no vehicle is why starting the main screen then opens vehicle creation.
        assertEquals(0, UserStore.loadBinding().vehicles!!.size)
        start(MainActivity::class.java)
        assertOpens(CreateAndCertifyVehicleActivity::class.java, nextStarted())
    }

    @Test
    fun `each bad field is marked and nothing is sent`() {
        val screen = start(QuickSignupActivity::class.java)
        // Replacing the leading digit with 2 gives a number the screen rejects as malformed.
        sendCode(screen, "2" + newMobile().drop(1))
        waitFor { screen.errorOf(R.id.mobileTil) == "请输入正确的手机号" }
        val mobile = newMobile()
        screen.type(R.id.mobileEt, mobile)
        screen.type(R.id.passwordEt, "12345")
        screen.click(R.id.signupBtn)
        // The marks update on each submit: the mobile error clears and the five-character password
        // is flagged.
        waitFor { screen.errorOf(R.id.mobileTil) == null && screen.errorOf(R.id.passwordTil) == "密码至少6位" }
        screen.type(R.id.passwordEt, "123456")
        screen.type(R.id.codeEt, "123")
        screen.click(R.id.signupBtn)
        waitFor { screen.errorOf(R.id.passwordTil) == null && screen.errorOf(R.id.codeTil) == "验证码有误，请重试" }
        settle()
        // The server holds no code for the valid number because its send button was never tapped,
        // and the rejected signup started no screen.
        assertNull(server.smsCode(mobile))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun `the server's refusals are shown and keep the user out`() {
        val taken = newMobile().also { signUp(it) }
        UserStore.clear()
        val screen = start(QuickSignupActivity::class.java)
        sendCode(screen, taken)
        waitFor { latestToast() == "该手机号已注册" }
        // After the taken-number refusal the send button is enabled again, so another number can
        // be tried.
        assertEquals(true, screen.findViewById<View>(R.id.sendCodeBtn).isEnabled)
        val mobile = newMobile()
        sendCode(screen, mobile)
        waitFor { server.smsCode(mobile) != null }
        screen.type(R.id.passwordEt, "secret1")
        // 12345 is not the code the server holds for this number, so the refusal comes back as a
        // toast.
        screen.type(R.id.codeEt, "12345")
        screen.click(R.id.signupBtn)
        waitFor { latestToast() == "验证码错误" }
        assertFalse(App.hasLogin())
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
