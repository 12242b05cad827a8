/*
 * Checks the gate in front of the dashcam screens, which a system property drives. With no card
 * folder named in rescue.dashcam.card, a dashcam screen finishes and opens the guide. The guide
 * leads to the Wi-Fi step, which sends the user to the phone's Wi-Fi settings. Once the property
 * is set, a resume of that step reopens the screen first asked for, with its extras. The second
 * test points the property at a child path of the card folder, which gives the missing-card toast
 * and the guide instead.
 */
package com.tornevel.rescue.module.louie

import android.content.Intent
import android.provider.Settings
import android.view.View
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import com.tornevel.rescue.module.louie.guide.LouieGuideActivity
import com.tornevel.rescue.module.louie.guide.LouieWifiActivity
import com.tornevel.rescue.module.louie.video.remote.RemoteVideosOfSingleDayActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class LouieGateTest : AppTest() {

    /** Job 1: without the dashcam a screen sends the user through the guide, and opens once connected. */
    @Test
    fun guideLeadsBackToTheScreenAsked() {
        // The dateTime extra must survive the whole round trip through guide and Wi-Fi step, and
        // is checked again on the intent that finally reopens the screen.
        val asked = Intent(app, RemoteVideosOfSingleDayActivity::class.java).putExtra("dateTime", "20200101120000")
        val day = start(RemoteVideosOfSingleDayActivity::class.java, asked)
        waitFor { day.isFinishing }
        assertEquals(LouieGuideActivity::class.java.name, nextStarted().component!!.className)

        val guide = start(LouieGuideActivity::class.java)
        guide.findViewById<View>(R.id.nextBtn).performClick()
        assertEquals(LouieWifiActivity::class.java.name, nextStarted().component!!.className)
        assertTrue(guide.isFinishing)

        val wifi = Robolectric.buildActivity(LouieWifiActivity::class.java).setup()
        wifi.get().findViewById<View>(R.id.nextBtn).performClick()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted().action)
        // Before the card property is set, the Wi-Fi step shows the card error toast and stays
        // open, so the user's return can still be caught.
        waitFor { latestToast() == "设备SD卡错误" }
        assertFalse(wifi.get().isFinishing)

        // Back from the phone's Wi-Fi settings, now on the dashcam's network.
        System.setProperty("rescue.dashcam.card", card.path)
        // Pause then resume plays the return from system settings: the resume runs the check
        // again, reopens the asked screen on success and finishes the Wi-Fi step.
        wifi.pause().resume()
        val opened = nextStarted()
        assertEquals(RemoteVideosOfSingleDayActivity::class.java.name, opened.component!!.className)
        assertEquals("20200101120000", opened.getStringExtra("dateTime"))
        assertTrue(wifi.get().isFinishing)
    }

    /** A dashcam without its card: the user is told and sent to the guide. */
    @Test
    fun cardMissing() {
        // A child path of the card folder that this test never creates, so the dashcam is
        // reachable but reports no card.
        System.setProperty("rescue.dashcam.card", File(card, "removed").path)
        val live = start(LouieLiveActivity::class.java)
        waitFor { live.isFinishing }
        waitFor { latestToast() == "设备未插入SD卡" }
        assertEquals(LouieGuideActivity::class.java.name, nextStarted().component!!.className)
    }
}
