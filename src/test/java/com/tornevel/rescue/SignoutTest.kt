/*
 * Checks that a session the server has dropped signs the user out when the main screen opens: a
 * signed-up rider's password is reset through the server, then MainActivity must start
 * EntryActivity, leave no token and be finishing.
 */
package com.tornevel.rescue

import com.tornevel.rescue.module.login.EntryActivity
import com.tornevel.rescue.module.main.MainActivity
import com.tornevel.rescue.module.main.assertOpens
import com.tornevel.rescue.module.rider
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.store.UserStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SignoutTest : AppTest() {

    @Test
    fun `a token the server no longer knows signs the user out to the entry screen`() {
        rider()
        val mobile = UserStore.loadUserInfo().mobile
        // The password is reset on another phone, which ends this phone's session.
        runBlocking {
            RescueService.sendForgetPasswordCode(mobile).await()
            RescueService.forgetPassword(mobile, "secret2", server.smsCode(mobile)!!).await()
        }
        val main = start(MainActivity::class.java)
        // nextStarted runs the main looper until the app starts an activity, so work posted to the
        // main thread has run once it returns.
        assertOpens(EntryActivity::class.java, nextStarted())
        assertFalse(App.hasLogin())
        assertTrue(main.isFinishing)
    }
}
