/*
 * Tests the home page of the main screen against the server. A rider's vehicle, E-Call state,
 * trip, mung count and cards are checked, along with a push that reloads home during a rescue.
 * Further tests cover the fence card with its notice, and the release of both maps when the screen
 * is destroyed. home() starts the main screen, keeps it in main for page(), and waits for the
 * status text of the server's state, so no check reads a cache left by an earlier user. page()
 * finds any fragment's view by type, which lets the first test compare the Me page's mung count
 * with home's.
 */
package com.tornevel.rescue.module.main.fragment.home

import android.view.View
import android.widget.TextView
import com.amap.api.maps.MapView
import com.igexin.sdk.message.GTNotificationMessage
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import com.tornevel.rescue.module.louie.LouieLiveActivity
import com.tornevel.rescue.module.main.MainActivity
import com.tornevel.rescue.module.main.assertOpens
import com.tornevel.rescue.module.main.fragment.MeFragment
import com.tornevel.rescue.module.motor.MotorFenceActivity
import com.tornevel.rescue.module.rescue.RescueHistoryActivity
import com.tornevel.rescue.module.rider
import com.tornevel.rescue.module.serverBinding
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.network.wait
import com.tornevel.rescue.service.push.PushIntentService
import com.tornevel.rescue.store.HomeStore
import com.tornevel.rescue.store.UserStore
import com.tornevel.rescue.ui.WebViewActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class HomeFragmentTest : AppTest() {

    /**
     * Assigned by home() or directly; page() reads it, so it must be set before any page lookup.
     */
    private lateinit var main: MainActivity

    private fun page(type: Class<*>): View = main.supportFragmentManager.fragments.first { type.isInstance(it) }.requireView()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).isShown

    /** Home once the server's answer is drawn (the cache of an earlier user may come first). */
    private fun home(status: String): View {
        main = start(MainActivity::class.java)
        return page(HomeFragment::class.java).also { home -> waitFor { home.text(R.id.statusTv) == status } }
    }

    @Test
    fun `home shows the vehicle, its E-Call state, green traveler, latest trip and video, and keeps them`() {
        val vehicle = rider().defaultVehicle!!
        // Updates the vehicle on the server with code 1003, keeping its plate, before home loads.
        runBlocking { RescueService.updateVehicle(vehicle.vehicleId, "1003", vehicle.plateNum!!, "", "", "").wait() }
        // The phone's stored binding is replaced with serverBinding()'s result before home is
        // opened.
        UserStore.saveBinding(serverBinding())
        val home = home("E-Call服务尚未激活")
        // Only the plate's last five characters are compared, since the text may differ before
        // them.
        waitFor { home.text(R.id.plateNumTv).endsWith(vehicle.plateNum!!.takeLast(5)) }
        assertEquals("10分钟", home.text(R.id.tripDurationTv))
        // Home's cache on the phone must hold what was drawn: the vehicle's plate and the
        // account's mung count.
        val cached = HomeStore.load()
        assertEquals(vehicle.plateNum, cached.bindings!!.plateNum)
        assertEquals(cached.account!!.mung.toString(), home.text(R.id.mungTv))
        assertEquals(cached.account!!.mung.toString(), page(MeFragment::class.java).text(R.id.mungTv))
        assertTrue(home.shown(R.id.motorBikeCard))
        // The click is repeated on each poll until a started activity is recorded, as the first
        // clicks may start nothing.
        waitFor { home.findViewById<View>(R.id.greenTravelerCard).performClick(); shadowOf(app).peekNextStartedActivity() != null }
        assertTrue(nextStarted().also { assertOpens(WebViewActivity::class.java, it) }.getStringExtra(WebViewActivity.WEB_VIEW_URL)!!.contains("greentraveler"))
        home.findViewById<View>(R.id.videoDeviceCard).performClick()
        assertOpens(LouieLiveActivity::class.java, nextStarted())
        // Opening the video card also turns video support on in the store.
        assertTrue(UserStore.loadSupportVideo())
    }

    @Test
    fun `a push refreshes home, and a rescue begun elsewhere shows the rescue panel`() {
        // With ecall = true the rider's E-Call starts the next day, which is the status home()
        // waits for.
        val vehicleId = rider(ecall = true).defaultVehicle!!.vehicleId
        val home = home("E-Call服务次日生效")
        // The rescue is started on the server directly, so only the push can tell home about it.
        runBlocking { RescueService.startEcall(vehicleId, mapOf("accident_gps" to "113.2985,23.1290")).wait() }
        // An empty notification is enough; its arrival alone must reload home.
        PushIntentService().onNotificationMessageArrived(app, GTNotificationMessage())
        waitFor { home.text(R.id.statusTv) == "救援中" && home.text(R.id.rescueTitleTv).startsWith("当前救援：") }
        assertTrue(home.shown(R.id.rescueGroup))
        assertTrue(home.text(R.id.rescueInfoTv).contains("已受理"))
        home.findViewById<View>(R.id.statusView).performClick()
        assertOpens(RescueHistoryActivity::class.java, nextStarted())
    }

    @Test
    fun `the fence card shows the fence and closes its notice`() {
        // Built by hand: a fresh mobile signs up, creates a vehicle, binds a device whose numbers
        // derive from the mobile, and sets a fence.
        val mobile = newMobile()
        signUp(mobile)
        val vehicleId = runBlocking {
            RescueService.createVehicle("1001", "粤B00001").wait().vehicleId.also {
                RescueService.bindDevice("S$mobile", "HW$mobile", it).wait()
                RescueService.updateFenceSetting(it, 300, 1).await()
            }
        }
        UserStore.saveBinding(serverBinding())
        val home = home("E-Call服务尚未激活")
        waitFor { home.text(R.id.fenceStatusTv) == "围栏已开启" && home.shown(R.id.fenceOutRangeGroup) }
        // The notice explains the out-of-range state; closing it must also change the fence on the
        // server.
        assertEquals("设备与车辆电池断开，请注意防盗", home.text(R.id.fenceOutDetailTv))
        home.findViewById<View>(R.id.fenceOutCloseIv).performClick()
        waitFor { !home.shown(R.id.fenceOutRangeGroup) }
        // 3 is the fence status the server holds once the notice has been closed.
        assertEquals(3, runBlocking { RescueService.getFenceInfo(vehicleId).wait().fence!!.status })
        home.findViewById<View>(R.id.motorFenceGroup).performClick()
        assertOpens(MotorFenceActivity::class.java, nextStarted())
    }

    @Test
    fun `closing the main screen releases both home maps`() {
        rider()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = screen.get()
        // Both map views are taken while the page exists, since the checks after destroy need
        // them.
        val maps = page(HomeFragment::class.java).let { home -> listOf(R.id.mapView, R.id.motorMapView).map { home.findViewById<MapView>(it) } }
        screen.pause().stop().destroy()
        // Each map must report itself destroyed once the main screen is.
        assertEquals(listOf(true, true), maps.map { it.isDestroyed })
    }
}
