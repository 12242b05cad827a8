/*
 * Checks account deletion from privacy settings: after the confirm the app returns to the entry
 * screen, the stored token is empty, and the server no longer knows the user.
 */
package com.tornevel.rescue.module.me.privacy

import android.view.View
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import com.tornevel.rescue.module.me.assertEntry
import com.tornevel.rescue.module.me.confirmDialog
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.store.UserStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class DeleteAccountActivityTest : AppTest() {

    @Test
    fun deletesTheAccountFromPrivacySettings() {
        val mobile = newMobile()
        signUp(mobile)
        start(PrivacySettingActivity::class.java).findViewById<View>(R.id.deleteAccountView).performClick()
        start(DeleteAccountActivity::class.java, nextStarted()).findViewById<View>(R.id.deleteBtn).performClick()
        confirmDialog()
        assertEntry(nextStarted())
        assertEquals("", UserStore.loadAccessToken())
        // await gives back a result with a message rather than a value; logging in with signUp's
        // password now gets the user-not-found message.
        assertEquals("用户不存在", runBlocking { RescueService.login(mobile, "secret1").await() }.message)
    }
}
