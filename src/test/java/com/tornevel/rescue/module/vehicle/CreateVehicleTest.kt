/*
 * Tests creating a vehicle. The brand, series and model are picked through three nested picker
 * screens, each returning its choice to the one that started it, then a plate is entered and the
 * vehicle saved. Saving opens the certification screen with the new vehicle as extra. The server
 * binding is checked for the plate, model id and default flag.
 */
package com.tornevel.rescue.module.vehicle

import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import com.tornevel.rescue.module.chooseModel
import com.tornevel.rescue.module.forResult
import com.tornevel.rescue.module.rider
import com.tornevel.rescue.module.serverBinding
import com.tornevel.rescue.module.tapWhenShown
import com.tornevel.rescue.module.texts
import com.tornevel.rescue.module.typePlate
import com.tornevel.rescue.network.dto.Vehicle
import com.tornevel.rescue.ui.FastIndexView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class CreateVehicleTest : AppTest() {

    /**
     * All visible texts of the screen, in view order.
     */
    private fun shown(screen: android.app.Activity) = texts(screen.window.decorView)

    @Test
    fun choosesBrandByLetterThenSeriesThenModel() {
        signUp()
        val create = start(CreateVehicleActivity::class.java)
        create.findViewById<View>(R.id.brandView).performClick()
        forResult(create) { brands ->
            waitFor { "钱江" in shown(brands) }
            // Brands appear under letter headers, and 雅马哈 is not shown before the index jump.
            assertEquals(listOf("选择品牌", "B", "本田", "H", "豪爵", "Q", "钱江"), shown(brands).take(7))
            assertFalse("雅马哈" in shown(brands))
            val index = brands.findViewById<FastIndexView>(R.id.indexView)
            // Touches the index at 24.5/26 of its height, the middle of the 25th of 26 equal
            // bands, after which 雅马哈 can be tapped.
            index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, index.height * 24.5f / 26, 0))
            tapWhenShown(brands, "雅马哈")
            // Each nested forResult block gets the screen its parent started. Finishing them in
            // turn carries the chosen model back to the create screen.
            forResult(brands) { series ->
                waitFor { "NMAX155" in shown(series) }
                assertEquals(listOf("建设雅马哈", "巧格i", "NMAX155"), shown(series).drop(1))
                tapWhenShown(series, "巧格i")
                forResult(series) { models ->
                    waitFor { "JYM125T-2" in shown(models) }
                    assertEquals(listOf("2021款", "JYM125T-2"), shown(models).drop(1))
                    tapWhenShown(models, "JYM125T-2")
                }
            }
        }
        waitFor { create.findViewById<TextView>(R.id.brandTv).text == "巧格i" }
        // The create screen shows the series name and, after it, the model's display name.
        assertEquals(listOf("巧格i", "巧格i 125"), shown(create).drop(1).take(2))
    }

    @Test
    fun createsVehicleOfChosenModelAndPlateThenAsksToCertifyIt() {
        rider(verified = false, device = false)
        val create = start(CreateVehicleActivity::class.java)
        val next = create.findViewById<View>(R.id.nextBtn)
        next.performClick()
        waitFor { latestToast() == "请选择品牌型号" }
        create.findViewById<View>(R.id.brandView).performClick()
        chooseModel(create, "本田", "NS125LA", "WH125T-9C")
        waitFor { create.findViewById<TextView>(R.id.brandDetailTv).text == "NS125LA 豪华版" }
        val plate = create.findViewById<EditText>(R.id.plateEt)
        // typePlate appends to what is already there. 粤B1234 is refused; typing 5 after it gives
        // 粤B12345, which is accepted.
        create.typePlate(plate, "粤B1234")
        assertEquals("粤B1234", plate.text.toString())
        next.performClick()
        waitFor { latestToast() == "请输入正确的车牌号" }

        create.typePlate(plate, "5")
        next.performClick()
        waitFor { create.isFinishing }
        val certify = nextStarted()
        assertEquals(CertifyVehicleActivity::class.java.name, certify.component!!.className)
        val vehicle = certify.getSerializableExtra("vehicle") as Vehicle
        val saved = serverBinding().vehicles!!.first { it.vehicleId == vehicle.vehicleId }
        // The saved model id is 1003 for the chosen model, and the new vehicle becomes the
        // default.
        assertEquals(listOf("粤B12345", "1003", 1), listOf(saved.plateNum, saved.modelId, saved.isDefault))
        assertEquals("NS125LA 豪华版", vehicle.carModel!!.saleName)
    }
}
