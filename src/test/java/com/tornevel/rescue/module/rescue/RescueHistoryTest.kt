/*
 * Compares the visible texts of the rescue history screen, in order, for a rider created with
 * ecall, then the texts of one case's detail screen. A second test starts the history with a
 * stored token marked expired. It expects the entry screen to open and the stored binding to lose
 * its vehicles.
 */
package com.tornevel.rescue.module.rescue

import android.view.View
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import com.tornevel.rescue.module.login.EntryActivity
import com.tornevel.rescue.module.opened
import com.tornevel.rescue.module.rider
import com.tornevel.rescue.module.tap
import com.tornevel.rescue.module.texts
import com.tornevel.rescue.network.rescue.TokenResponse
import com.tornevel.rescue.store.UserStore
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RescueHistoryTest : AppTest() {

    @Test
    fun showsServicePeriodAndCasesWithTheirSteps() {
        rider(ecall = true)
        val screen = start(RescueHistoryActivity::class.java)
        val day = LocalDate.now().minusDays(20).toString()
        waitFor { "救援记录" in texts(screen.window.decorView) }
        // The service end shows as yyyy/MM/dd, 366 days after today. The two cases, 20 and 48 days
        // ago, follow newest first, each as a date and time line and then a status, type and
        // outcome line.
        val end = LocalDate.now().plusDays(366).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"))
        assertEquals(listOf("张三", "服务有效期：$end", "救援记录", "$day 16:30", "已完成,道路救援,车辆已拖至维修点",
            LocalDate.now().minusDays(48).toString() + " 10:11", "已取消,120急救,车主确认无需救援"),
            texts(screen.window.decorView).drop(1))

        screen.findViewById<View>(R.id.nameGroup).performClick()
        waitFor { latestToast() == "不在服务有效期内" }
        screen.tap("$day 16:30")
        val detail = opened(RescueDetailActivity::class.java)
        waitFor { texts(detail.window.decorView).size > 1 }
        // Detail steps run oldest first and carry seconds. The last step, 16:30:00, matches the
        // time the list shows for the case.
        assertEquals(listOf("$day 15:42:00", "已受理", "$day 15:54:00", "已派车", "$day 16:30:00", "已完成"),
            texts(detail.window.decorView).drop(1))
    }

    @Test
    fun expiredSessionSignsOut() {
        rider(ecall = true)
        UserStore.saveToken(TokenResponse("", "expired", "", ""))
        val screen = start(RescueHistoryActivity::class.java)
        // The sign-out happens while the screen starts: the next started activity is the entry
        // screen, and the screen is finishing.
        assertEquals(EntryActivity::class.java.name, nextStarted().component!!.className)
        assertTrue(screen.isFinishing && UserStore.loadBinding().vehicles == null)
    }
}
