/*
 * Tests the motor screens against the seeded trips of a rider. The location card and map camera
 * centre on where the last trip ended. The fence screen switches the fence on and off, grows its
 * radius and draws its circle, each change checked on the server. The e-call button sends a rescue
 * case only after a five-second hold with a known location.
 */
package com.tornevel.rescue.module.motor

import android.Manifest
import android.location.Location
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.amap.api.maps.MapView
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import com.tornevel.rescue.module.motor.ui.EcallSuccessDialog
import com.tornevel.rescue.module.opened
import com.tornevel.rescue.module.rider
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.network.wait
import com.tornevel.rescue.util.CoordinateUtils
import com.tornevel.rescue.util.LonLat
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

class MotorTest : AppTest() {

    /** Where the seed trips leave the motor (last point of the latest trip), as the map shows it. */
    private val parked = CoordinateUtils.Wgs84ToGcj02(LonLat(113.2640, 23.1322))
    /**
     * Locale.ROOT keeps the decimal point a dot on any default locale; five decimals match what
     * the card shows.
     */
    private val place = String.format(Locale.ROOT, "北纬%.5f 东经%.5f", parked.lat, parked.lon)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun locationCardShowsPlaceAndFence() {
        rider()
        val screen = start(MotorLocationActivity::class.java)
        val card = screen.window.decorView
        waitFor { card.text(R.id.motorLocationTv) == place }
        assertEquals("围栏未开启", card.text(R.id.fenceStatusTv))
        val camera = screen.findViewById<MapView>(R.id.mapView).map.cameraUpdate.cameraPosition
        // The camera is expected on the parked point at zoom 17, tilt 30 and bearing 0.
        assertEquals(listOf(parked.lat, parked.lon, 17.0, 30.0, 0.0),
            listOf(camera.target.latitude, camera.target.longitude, camera.zoom.toDouble(), camera.tilt.toDouble(), camera.bearing.toDouble()))
        screen.findViewById<View>(R.id.motorFenceGroup).performClick()
        opened(MotorFenceActivity::class.java)
    }

    @Test
    fun fenceIsSwitchedAndSized() {
        val vehicleId = rider().vehicles!![0].vehicleId
        val screen = start(MotorFenceActivity::class.java)
        val view = screen.window.decorView
        waitFor { view.text(R.id.fenceCenterTv) == place }
        // The fence starts at 100 metres.
        assertEquals("100米", view.text(R.id.fenceRadiusTv))
        screen.findViewById<View>(R.id.fenceSwitchIv).performClick()
        waitFor { runBlocking { RescueService.getFenceSetting(vehicleId).wait() }.opened }
        screen.findViewById<View>(R.id.fenceRadiusPlusIv).performClick()
        // The text changes on the tap itself; the server gets the 200 only later, hence the
        // waitFor below.
        assertEquals("200米", view.text(R.id.fenceRadiusTv))
        waitFor { runBlocking { RescueService.getFenceSetting(vehicleId).wait() }.radius == 200 }
        screen.findViewById<View>(R.id.fenceCenterRefreshIv).performClick()
        val map = screen.findViewById<MapView>(R.id.mapView).map
        // The refresh redraws the fence, so exactly one circle is expected at the new radius
        // around the parked point.
        waitFor { map.circles.size == 1 }
        assertEquals(200.0, map.circles[0].radius, 0.0)
        assertEquals(parked.lat, map.circles[0].center.latitude, 1e-9)

        Thread.sleep(600)
        screen.findViewById<View>(R.id.fenceSwitchIv).performClick()
        waitFor { !runBlocking { RescueService.getFenceSetting(vehicleId).wait() }.opened }
        // With the fence off, the server reports no fence at all.
        assertNull(runBlocking { RescueService.getFenceInfo(vehicleId).wait() }.fence)
    }

    @Test
    fun holdingFiveSecondsSendsECall() {
        // Location permission is granted up front so the e-call screen can ask for the position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val vehicleId = rider(ecall = true).vehicles!![0].vehicleId
        val cases = { runBlocking { RescueService.getRescueCases(vehicleId).wait() } }
        val before = cases().size
        val screen = start(MotorEcallActivity::class.java)
        // Pausing the choreographer stops frames from running on their own, so the hold advances
        // only as the looper is idled.
        ShadowChoreographer.setPaused(true)
        val button = screen.findViewById<View>(R.id.ecallProgressView)
        // Presses, idles the main looper in 100 ms steps (5600 gives 56 steps), clears the
        // invalidated flag and releases, so wasInvalidated then reflects only the redraw on
        // release.
        fun hold(ms: Int) {
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
            repeat(ms / 100) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
            shadowOf(button).clearWasInvalidated()
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5f, 5f, 0))
        }
        hold(5600)
        // No location is known yet, so a full hold only gets the location-failed toast.
        waitFor { latestToast() == "获取位置失败" }

        screen.findViewById<MapView>(R.id.mapView).map.onMyLocationChangeListener
            .onMyLocationChange(Location("gps").apply { latitude = 23.13; longitude = 113.26 })
        // Three seconds is short of five, so releasing must clear the progress wedge and send no
        // case.
        hold(3000)
        assertTrue("the wedge is cleared on release", shadowOf(button).wasInvalidated())
        assertEquals(before, cases().size)
        // A full hold with a known location sends the e-call and shows the success dialog.
        hold(5600)
        waitFor { ShadowDialog.getLatestDialog() is EcallSuccessDialog }
        // The check takes the first case as the new one, so it relies on the server listing the
        // latest case first.
        val case = cases().first()
        assertTrue(cases().size == before + 1 && case.content == "已受理,120急救,E-Call中心已收到求救")
    }
}
