/*
 * Checks two main-screen behaviours. Tapping the bottom labels moves the pager to pages 2, 1 and
 * 0. A pushed fence id brings the main screen up and asks whether the rider started the vehicle.
 * The fence test first sets a fence on the server, so the push carries a real id. Each answer is
 * then checked by its effect: the server's fence status for the positive button, and the motor
 * location screen for the negative one.
 */
package com.tornevel.rescue.module.main

import android.content.Intent
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.DialogAction
import com.igexin.sdk.message.GTTransmitMessage
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import com.tornevel.rescue.module.motor.MotorLocationActivity
import com.tornevel.rescue.module.rider
import com.tornevel.rescue.module.tap
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.network.wait
import com.tornevel.rescue.service.push.PushIntentService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class MainActivityTest : AppTest() {

    @Test
    fun `the main screen switches between home, trips and me`() {
        rider()
        val main = start(MainActivity::class.java)
        val pager = main.findViewById<ViewPager>(R.id.contentViewPager)
        assertEquals(0, pager.currentItem)
        main.tap("我的")
        assertEquals(2, pager.currentItem)
        main.tap("行程")
        assertEquals(1, pager.currentItem)
        main.tap("首页")
        assertEquals(0, pager.currentItem)
    }

    @Test
    fun `a pushed fence id asks whether the rider started the vehicle`() {
        val vehicleId = rider().defaultVehicle!!.vehicleId
        val fenceId = runBlocking {
            // Awaited so that the fence exists on the server before getFenceInfo reads back its
            // id.
            RescueService.updateFenceSetting(vehicleId, 200, 1).await()
            RescueService.getFenceInfo(vehicleId).wait().fence!!.id
        }
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        // The push goes straight to the service, with a JSON payload holding only the fence id.
        PushIntentService().onReceiveMessageData(app, GTTransmitMessage("""{"fence_id":"$fenceId"}""".toByteArray()))
        // The push starts the main screen; that recorded intent is then handed to the running
        // screen.
        val pushed = nextStarted().also { assertOpens(MainActivity::class.java, it) }

        // Each call delivers the pushed intent again, so the question is shown anew for the second
        // answer.
        fun ask() = main.newIntent(pushed).let { dialogTitled("您的车辆已点火") }
        ask().getActionButton(DialogAction.POSITIVE).performClick()
        // The positive answer must bring the server's fence status to 4; the query is polled until
        // it does.
        waitFor { runBlocking { RescueService.getFenceInfo(vehicleId).wait().fence!!.status } == 4 }
        ask().getActionButton(DialogAction.NEGATIVE).performClick()
        assertOpens(MotorLocationActivity::class.java, nextStarted())
    }
}
