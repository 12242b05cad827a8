/*
 * Value object for one battery reading: a status code, a raw integer voltage, and state and tip
 * texts. Its derived properties map the code to an icon, a text color and a two-stop gradient, and
 * format the voltage. It is Serializable so it can travel as an intent extra to BatteryActivity.
 */
package com.tornevel.rescue.module.battery

import android.graphics.Color
import androidx.annotation.DrawableRes
import com.tornevel.rescue.R
import java.io.Serializable

data class Voltage(val code: Int,
                   val voltage: Int,
                   val state: String,
                   val tip: String) : Serializable {

    /**
     * Codes -3 and -2 share the empty icon, and any code not listed falls back to the normal icon.
     */
    val src: Int
        @DrawableRes
        get() = when (code) {
            -3, -2 -> R.drawable.home_battery_empty
            -1 -> R.drawable.home_battery_low
            1 -> R.drawable.home_battery_high
            else -> R.drawable.home_battery_normal
        }

    /**
     * Only -1 and 0 get their own colors; 1, -2, -3 and unknown codes all share the last one,
     * unlike src, which tells 1 apart.
     */
    val color: Int
        get() = when (code) {
            -1 -> Color.parseColor("#FCC35B")
            0 -> Color.parseColor("#77D37E")
            else -> Color.parseColor("#FE6F55")
        }

    /**
     * Uses the same code split as color, with the start and end colors of the gradient in that
     * order.
     */
    val colors: IntArray
        get() = when(code) {
            -1 -> intArrayOf(Color.parseColor("#FFF493"), Color.parseColor("#FAA532"))
            0 -> intArrayOf(Color.parseColor("#B5E381"), Color.parseColor("#3EC58B"))
            else -> intArrayOf(Color.parseColor("#FCA664"), Color.parseColor("#FF4C4C"))
        }

    /**
     * Divides by 1000 and rounds to one decimal in the default locale, so 3750 gives "3.8", or
     * "3,8" where the locale uses a comma.
     */
    val voltageDesc: String
        get() = String.format("%.1f", voltage / 1000f)

    val deviceSeparated: Boolean
        get() = code == -3
}
