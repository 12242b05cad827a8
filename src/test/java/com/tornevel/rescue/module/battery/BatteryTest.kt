/*
 * Checks the battery screen reached from the home screen of a rider with a certified vehicle and a
 * bound device. The screen must show exactly these four texts and colour the voltage green.
 */
package com.tornevel.rescue.module.battery

import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import com.tornevel.rescue.module.main.MainActivity
import com.tornevel.rescue.module.opened
import com.tornevel.rescue.module.rider
import com.tornevel.rescue.module.texts
import org.junit.Assert.assertEquals
import org.junit.Test

class BatteryTest : AppTest() {

    @Test
    fun homeOpensVoltageOfLastTrip() {
        rider()
        val home = start(MainActivity::class.java).findViewById<View>(R.id.batteryStatusIv)
        // The icon is tapped only once it is shown, so the test does only what a user could do.
        waitFor { home.isShown }
        home.performClick()
        val screen = opened(BatteryActivity::class.java)
        assertEquals(listOf("电瓶电压", "12.5V", "电压正常", "电瓶状态良好"), texts(screen.window.decorView))
        assertEquals(Color.parseColor("#77D37E"), screen.findViewById<TextView>(R.id.voltageTv).currentTextColor)
    }
}
