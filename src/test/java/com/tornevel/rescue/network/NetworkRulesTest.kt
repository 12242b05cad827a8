/*
 * Drives the me screens and RescueService against the gateway and checks four request rules.
 * Requests carry both stored tokens and the client name in their headers. A refused update toasts
 * the server's msg and leaves the stored profile unchanged. An ignored refusal yields an empty
 * value instead of throwing. A login the server has dropped leads back to the entry screen with
 * the access token cleared.
 */
package com.tornevel.rescue.network

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import com.tornevel.rescue.module.me.MessagesActivity
import com.tornevel.rescue.module.me.ModifyInfoActivity
import com.tornevel.rescue.module.me.assertEntry
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.store.UserStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules every request follows (RescueService, AuthHeaderInterceptor, the result helpers), seen through the me screens. */
class NetworkRulesTest : AppTest() {

    @Test
    fun requestsCarryTheTokensAndTheClientName() {
        signUp()
        val list = start(MessagesActivity::class.java).findViewById<RecyclerView>(R.id.msgRv)
        // Rows appear only after the list request has been answered, so the headers checked next
        // belong to a finished request.
        waitFor { list.adapter!!.itemCount > 0 }
        assertEquals(listOf(UserStore.loadAccessToken(), UserStore.loadRefreshToken(), "RESCUE"),
            listOf("Access-Token", "Refresh-Token", "X-User-Agent").map { server.lastHeader(it) })
    }

    @Test
    fun aRefusalShowsTheServersMessage() {
        signUp()
        val before = UserStore.loadUserInfo()
        val screen = start(ModifyInfoActivity::class.java)
        // A single space is blank, and Backend.updateUser refuses a blank nick_name with exactly
        // this text before it changes any field.
        screen.findViewById<EditText>(R.id.userNameEt).setText(" ")
        screen.findViewById<View>(R.id.saveIv).performClick()
        waitFor { latestToast() == "昵称不能为空" }
        assertEquals(before, UserStore.loadUserInfo())
    }

    @Test
    fun anIgnoredRefusalGivesAnEmptyValue() {
        signUp()
        runBlocking {
            assertTrue(RescueService.getRescueInfo("none").wait(FailAttitude.IGNORE).illegal)
            assertEquals(emptyList<Any>(), RescueService.getRescueCases("none").wait(FailAttitude.IGNORE))
        }
    }

    @Test
    fun aLoginTheServerNoLongerAcceptsSignsOut() {
        val mobile = newMobile()
        signUp(mobile)
        runBlocking {
            RescueService.sendForgetPasswordCode(mobile).wait()
            // Backend's forget_password removes every token of this user, so the stored access
            // token now fails user() with 401 on the next request.
            RescueService.forgetPassword(mobile, "other12", server.smsCode(mobile)!!).wait()
        }
        start(MessagesActivity::class.java)
        assertEntry(nextStarted())
        assertEquals("", UserStore.loadAccessToken())
    }
}
