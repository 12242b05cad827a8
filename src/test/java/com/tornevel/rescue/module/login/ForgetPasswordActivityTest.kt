/*
 * Resets a password with an SMS code, starting from the SMS login screen. The new password is then
 * proved by logging in with it through the network layer.
 */
package com.tornevel.rescue.module.login

import android.view.View
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import com.tornevel.rescue.module.main.assertOpens
import com.tornevel.rescue.module.main.click
import com.tornevel.rescue.module.main.settle
import com.tornevel.rescue.module.main.type
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.store.UserStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ForgetPasswordActivityTest : AppTest() {

    @Test
    fun `a new password is set with an SMS code`() {
        val mobile = newMobile().also { signUp(it, "secret1") }
        // Clearing the store logs the new user out locally, so the reset starts from the login
        // screens.
        UserStore.clear()
        val sms = start(SmsLoginActivity::class.java)
        sms.click(R.id.resetTv)
        val screen = start(ForgetPasswordActivity::class.java, nextStarted().also { assertOpens(ForgetPasswordActivity::class.java, it) })
        screen.type(R.id.mobileEt, mobile)
        screen.click(R.id.sendCodeBtn)
        // The test waits for the send button to turn disabled before it goes on.
        waitFor { !screen.findViewById<View>(R.id.sendCodeBtn).isEnabled }
        screen.type(R.id.passwordEt, "secret2")
        // 12345 is not the code the server sent, so the first submit must leave the screen open.
        screen.type(R.id.codeEt, "12345")
        screen.click(R.id.sureBtn)
        settle()
        assertFalse(screen.isFinishing)
        screen.type(R.id.codeEt, server.smsCode(mobile))
        screen.click(R.id.sureBtn)
        waitFor { latestToast() == "修改成功" }
        assertTrue(screen.isFinishing)
        assertTrue(runBlocking { RescueService.login(mobile, "secret2").await().success })
    }
}
