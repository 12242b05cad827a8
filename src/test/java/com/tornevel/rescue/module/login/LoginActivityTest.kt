/*
 * Tests password login, reached from the SMS login screen, which carries the typed number over.
 * loginScreen asserts the intent and starts the screen from it. The checkbox toggles masking. A
 * five-character password is refused on the screen, and a well-formed but wrong one is refused
 * with a toast.
 */
package com.tornevel.rescue.module.login

import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.EditText
import com.tornevel.rescue.App
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import com.tornevel.rescue.module.main.MainActivity
import com.tornevel.rescue.module.main.assertOpens
import com.tornevel.rescue.module.main.click
import com.tornevel.rescue.module.main.errorOf
import com.tornevel.rescue.module.main.settle
import com.tornevel.rescue.module.main.textOf
import com.tornevel.rescue.module.main.type
import com.tornevel.rescue.store.UserStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginActivityTest : AppTest() {

    private fun loginScreen(mobile: String): LoginActivity {
        val sms = start(SmsLoginActivity::class.java)
        sms.type(R.id.mobileEt, mobile)
        sms.click(R.id.pwdLoginTv)
        return start(LoginActivity::class.java, nextStarted().also { assertOpens(LoginActivity::class.java, it) })
    }

    @Test
    fun `a password logs the user in, shown or hidden as asked`() {
        val mobile = newMobile().also { signUp(it, "secret1") }
        // After the store is cleared, the mobile read back at the end can only come from this
        // login.
        UserStore.clear()
        val screen = loginScreen(mobile)
        assertEquals(mobile, screen.textOf(R.id.mobileEt))
        val password = screen.findViewById<EditText>(R.id.passwordEt)
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
        // The checkbox swaps the transformation both ways, so two clicks restore masking.
        screen.click(R.id.showPswCb)
        assertTrue(password.transformationMethod is HideReturnsTransformationMethod)
        screen.click(R.id.showPswCb)
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
        screen.type(R.id.passwordEt, "secret1")
        screen.click(R.id.loginBtn)
        assertOpens(MainActivity::class.java, nextStarted())
        assertEquals(mobile, UserStore.loadUserInfo().mobile)
    }

    @Test
    fun `a short or wrong password is refused`() {
        val mobile = newMobile().also { signUp(it, "secret1") }
        UserStore.clear()
        val screen = loginScreen(mobile)
        // Five characters, one short of the six the error message asks for.
        screen.type(R.id.passwordEt, "12345")
        screen.click(R.id.loginBtn)
        waitFor { screen.errorOf(R.id.passwordTil) == "密码至少6位" }
        // Seven characters pass the length check but are not the password used at signup.
        screen.type(R.id.passwordEt, "secret2")
        settle(600)
        screen.click(R.id.loginBtn)
        waitFor { latestToast() == "密码错误" }
        // A refused login must leave no login state behind.
        assertFalse(App.hasLogin())
    }
}
