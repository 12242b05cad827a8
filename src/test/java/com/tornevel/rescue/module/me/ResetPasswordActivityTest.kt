/*
 * Tests the reset password screen against the test server. A real SMS code changes the password
 * and token. The fields are checked in the order mobile, password, code, each error clearing once
 * its field passes. A code request for an unregistered number and a wrong code leave the screen
 * open and the token and old password unchanged.
 */
package com.tornevel.rescue.module.me

import android.view.View
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.network.wait
import com.tornevel.rescue.store.UserStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ResetPasswordActivityTest : AppTest() {

    /**
     * Sets all three fields before tapping, so each call shows which field the screen rejects
     * first.
     */
    private fun ResetPasswordActivity.fill(mobile: String, password: String, code: String) {
        findViewById<EditText>(R.id.mobileEt).setText(mobile)
        findViewById<EditText>(R.id.passwordEt).setText(password)
        findViewById<EditText>(R.id.codeEt).setText(code)
        findViewById<View>(R.id.sureBtn).performClick()
    }

    /**
     * Returns the TextInputLayout's error text, which is null once that field passes.
     */
    private fun ResetPasswordActivity.error(id: Int) = findViewById<TextInputLayout>(id).error

    @Test
    fun changesThePasswordWithTheSmsCode() {
        val mobile = newMobile()
        signUp(mobile)
        val oldToken = UserStore.loadAccessToken()
        val screen = start(ResetPasswordActivity::class.java)
        // The screen fills in the signed-up mobile by itself.
        assertEquals(mobile, screen.findViewById<EditText>(R.id.mobileEt).text.toString())
        val send = screen.findViewById<View>(R.id.sendCodeBtn)
        send.performClick()
        // The send button turns disabled only once the code request goes through, so the server
        // has issued a code before smsCode reads it.
        waitFor { !send.isEnabled }
        screen.fill(mobile, "newpass1", server.smsCode(mobile)!!)
        waitFor { latestToast() == "修改成功" }
        assertTrue(screen.isFinishing)
        // A successful reset gives a new access token.
        assertNotEquals(oldToken, UserStore.loadAccessToken())
        runBlocking {
            RescueService.getUserInfo().wait()
            // Logging in with the new password checks that the server stored it.
            RescueService.login(mobile, "newpass1").wait()
        }
    }

    @Test
    fun checksMobileThenPasswordThenCode() {
        signUp()
        val screen = start(ResetPasswordActivity::class.java)
        // "2345" is too short for a mobile number, so the mobile error comes first even though the
        // other fields are valid.
        screen.fill("2345", "newpass1", "1234")
        waitFor { screen.error(R.id.mobileTil) == "请输入正确的手机号" }
        // Five characters is one short of the six the password needs; the mobile error must now be
        // gone.
        screen.fill(newMobile(), "12345", "1234")
        waitFor { screen.error(R.id.passwordTil) == "密码至少6位" }
        assertNull(screen.error(R.id.mobileTil))
        // The mobile and password now pass, so the three-digit code is the only field left to
        // fail.
        screen.fill(newMobile(), "123456", "123")
        waitFor { screen.error(R.id.codeTil) == "验证码有误，请重试" }
        assertNull(screen.error(R.id.passwordTil))
        assertFalse(screen.isFinishing)
    }

    @Test
    fun refusedRequestsChangeNothing() {
        val mobile = newMobile()
        signUp(mobile)
        val oldToken = UserStore.loadAccessToken()
        val screen = start(ResetPasswordActivity::class.java)
        val send = screen.findViewById<View>(R.id.sendCodeBtn)
        screen.findViewById<EditText>(R.id.mobileEt).setText(newMobile())
        // The code request is for a number that never signed up; settle lets the server answer,
        // and the button stays enabled because it was refused.
        send.performClick()
        settle()
        assertTrue(send.isEnabled)
        // "000000" is not the code the server issued, so the reset must be refused.
        screen.fill(mobile, "newpass1", "000000")
        settle()
        assertFalse(screen.isFinishing)
        assertEquals(oldToken, UserStore.loadAccessToken())
        // The old password (the one signUp uses) must still log in.
        runBlocking { RescueService.login(mobile, "secret1").wait() }
    }
}
