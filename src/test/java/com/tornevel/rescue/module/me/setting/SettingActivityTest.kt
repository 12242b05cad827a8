/*
 * Tests the settings screen: signing out after the confirm returns to the entry screen and empties
 * the token. Tapping the notice row runs a test payment whose order and Alipay answer are read
 * from the Timber log.
 */
package com.tornevel.rescue.module.me.setting

import android.view.View
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import com.tornevel.rescue.module.me.assertEntry
import com.tornevel.rescue.module.me.confirmDialog
import com.tornevel.rescue.store.UserStore
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test
import timber.log.Timber

class SettingActivityTest : AppTest() {

    @Test
    fun signsOutAfterConfirming() {
        signUp()
        start(SettingActivity::class.java).findViewById<View>(R.id.signoutBtn).performClick()
        confirmDialog()
        assertEntry(nextStarted())
        assertEquals("", UserStore.loadAccessToken())
    }

    @Test
    fun theTestPaymentReachesAlipayWhichAnswersUnpaid() {
        signUp()
        // Log lines may arrive from other threads while the test reads the list, so the list is
        // safe to change during a read.
        val logged = CopyOnWriteArrayList<String>()
        val tree = object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                logged += message
            }
        }
        Timber.plant(tree)
        try {
            start(SettingActivity::class.java).findViewById<View>(R.id.noticeLayout).performClick()
            // Waits for the logged Alipay result whose resultStatus is 6001, the answer the test
            // name calls unpaid.
            waitFor { logged.any { it.startsWith("{resultStatus=6001") } }
        } finally {
            // The tree is uprooted in finally so it does not keep collecting logs in later tests.
            Timber.uproot(tree)
        }
        val order = logged.first { it.startsWith("AlipayOrder(") }
        // The order must carry product 101 and the signed-up user's id; the lambda prints the
        // whole order line if not.
        assert(order.contains("productId=101") && order.contains("userId=${UserStore.loadUserInfo().userId}")) { order }
    }
}
