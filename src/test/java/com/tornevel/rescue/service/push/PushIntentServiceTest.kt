/*
 * Counts the gateway's push bindings to check that the push client id is bound once per signed-in
 * user and moves to the next user after a sign-out. The count grows by one on every accepted POST
 * 1/messages/config, with no de-duplication.
 */
package com.tornevel.rescue.service.push

import com.tornevel.rescue.App
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.module.main.MainActivity
import com.tornevel.rescue.module.main.settle
import com.tornevel.rescue.module.rider
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.store.UserStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class PushIntentServiceTest : AppTest() {

    @Test
    fun `the push client id is bound to the signed-in user once, and to the next user after a sign-out`() {
        val before = server.pushBindings
        rider()
        start(MainActivity::class.java)
        waitFor { server.pushBindings == before + 1 }
        runBlocking { RescueService.getAndSaveUserInfo(RescueService.login(UserStore.loadUserInfo().mobile, "secret1")) }
        start(MainActivity::class.java)
        settle()
        // A fresh login of the same user followed by a second MainActivity must not post the
        // binding again.
        assertEquals(before + 1, server.pushBindings)

        // A signs out and B signs in on the same running app: the client id moves to B, once.
        val clientId = server.pushIdsOf(UserStore.loadUserInfo().userId).single()
        App.signout()
        val b = signUp().first
        start(MainActivity::class.java)
        waitFor { server.pushBindings == before + 2 }
        settle()
        assertEquals(listOf(clientId), server.pushIdsOf(b.userId))
        assertEquals(before + 2, server.pushBindings)
    }
}
