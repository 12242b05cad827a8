/*
 * Checks that tapping an insurer on the buy insurance screen opens the web view with the rider's
 * vehicle and device in the page's query. The test first registers a vehicle, binds a device to it
 * on the server and stores the bindings locally, where the screen reads them.
 */
package com.tornevel.rescue.module.me.insurance

import android.net.Uri
import android.view.View
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.network.wait
import com.tornevel.rescue.store.UserStore
import com.tornevel.rescue.ui.WebViewActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class BuyInsuranceActivityTest : AppTest() {

    @Test
    fun anInsurerOpensItsPageForTheRidersMotorbike() {
        val mobile = newMobile()
        signUp(mobile)
        // Built from the last five digits of a new mobile, so each run gets its own plate.
        val plate = "京A" + mobile.takeLast(5)
        runBlocking {
            val vehicle = RescueService.createVehicle(plate, "LVIN0000000000001", "E123456", "2020-01-01").wait()
            RescueService.bindDevice("SN$mobile", "HW$mobile", vehicle.vehicleId).wait()
            // The screen reads the binding from local storage, so the server's bindings are saved
            // there before it starts.
            UserStore.saveBinding(RescueService.getBindings().wait())
        }
        start(BuyInsuranceActivity::class.java).findViewById<View>(R.id.ygGroup).performClick()
        val page = nextStarted()
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        val url = Uri.parse(page.getStringExtra(WebViewActivity.WEB_VIEW_URL))
        // Expected: kind=1 for this insurer, then the plate, the device serial and the owner's
        // mobile, each read back from the URL query.
        assertEquals(listOf("1", plate, "SN$mobile", mobile), listOf("kind", "plate_no", "sn", "owner_phone").map { url.getQueryParameter(it) })
    }
}
