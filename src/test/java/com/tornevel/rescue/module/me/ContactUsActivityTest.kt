/*
 * Checks that tapping the phone row fires an ACTION_DIAL intent for the service number, which
 * opens the dialer with the number filled in but places no call.
 */
package com.tornevel.rescue.module.me

import android.content.Intent
import android.view.View
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import org.junit.Assert.assertEquals
import org.junit.Test

class ContactUsActivityTest : AppTest() {

    @Test
    fun dialsTheServiceNumber() {
        start(ContactUsActivity::class.java).findViewById<View>(R.id.phoneGroup).performClick()
        val dial = nextStarted()
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:400-000-0000", dial.data.toString())
    }
}
