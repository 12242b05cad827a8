/*
 * Tests the vehicle screen and its edit screen; edit() taps the edit icon and builds
 * ModifyVehicleActivity from the intent that tap started. One test edits an uncertified vehicle's
 * plate, model, VIN, engine number and registration date. It then checks the server binding and
 * the vehicle screen after a pause and resume. The other test shows a certified vehicle's VIN
 * locked. It also shows the form refusing a missing date, a short plate and a plate bound to
 * another rider.
 */
package com.tornevel.rescue.module.vehicle

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import com.tornevel.rescue.module.chooseModel
import com.tornevel.rescue.module.rider
import com.tornevel.rescue.module.serverBinding
import com.tornevel.rescue.module.tap
import com.tornevel.rescue.module.typePlate
import com.tornevel.rescue.store.UserStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class VehicleTest : AppTest() {

    private fun VehicleActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun edit(vehicle: VehicleActivity): ModifyVehicleActivity {
        vehicle.findViewById<View>(R.id.editIv).performClick()
        // Built from the started intent with setup, so the edit screen goes through create, start
        // and resume before use.
        return Robolectric.buildActivity(ModifyVehicleActivity::class.java, nextStarted()).setup().get()
    }

    @Test
    fun showsDefaultVehicleAndSavesItsChanges() {
        val plate = rider(verified = false, device = false).vehicles!![0].plateNum!!
        // Keeps the controller so the screen can be paused and resumed at the end.
        val screen = Robolectric.buildActivity(VehicleActivity::class.java).setup()
        val vehicle = screen.get()
        // The plate shows with a dot after its first two characters: 粤B12345 shows as 粤B·12345.
        assertEquals(listOf("本田", "NS125LA 标准版", plate.substring(0, 2) + "·" + plate.substring(2), "未认证"),
            listOf(R.id.brandTv, R.id.modelTv, R.id.plateTv, R.id.certifyTitleTv).map { vehicle.text(it) })

        val modify = edit(vehicle)
        val plateEt = modify.findViewById<EditText>(R.id.plateNumEt)
        // Puts the cursor at the end, so the on-screen delete removes the last character.
        plateEt.setSelection(plateEt.length())
        modify.typePlate(plateEt, "")
        // Tapping 删除 and then Z replaces the plate's last character with Z, as newPlate expects.
        modify.tap("删除")
        modify.tap("Z")
        modify.findViewById<View>(R.id.brandTextGroup).performClick()
        chooseModel(modify, "豪爵", "USR125", "HJ125T-27")
        waitFor { modify.findViewById<TextView>(R.id.seriesTv).text == "2022 款 USR125" }
        modify.findViewById<EditText>(R.id.vinEt).setText("LYM15000000000001")
        modify.findViewById<EditText>(R.id.engineNumEt).setText("E150123")
        // DatePicker months are zero-based, so updateDate(2021, 2, 7) is saved as 2021-03-07.
        modify.findViewById<View>(R.id.signupDateTv).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2021, 2, 7) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        modify.findViewById<View>(R.id.confirmBtn).performClick()
        waitFor { modify.isFinishing }
        assertEquals("修改成功", latestToast())

        val saved = serverBinding().vehicles!!.single()
        val newPlate = plate.dropLast(1) + "Z"
        assertEquals(listOf(newPlate, "4001", "LYM15000000000001", "E150123", "2021-03-07"),
            listOf(saved.plateNum, saved.modelId, saved.vin, saved.engineNum, saved.regDate))
        assertEquals("豪爵", UserStore.loadBinding().defaultVehicle!!.carModel!!.brandName)
        // After a pause and resume, the vehicle screen is expected to show the new plate.
        screen.pause().resume()
        waitFor { vehicle.text(R.id.plateTv) == newPlate.substring(0, 2) + "·" + newPlate.substring(2) }
    }

    @Test
    fun certifiedVehicleKeepsItsVinAndChangesAreChecked() {
        // The first rider's plate is kept for the clash check; the second rider below owns the
        // vehicle being edited.
        val taken = rider().vehicles!![0].plateNum!!
        rider(device = false)
        val vehicle = start(VehicleActivity::class.java)
        assertEquals("已认证", vehicle.text(R.id.certifyTitleTv))
        val modify = edit(vehicle)
        // The VIN field of a certified vehicle is disabled.
        assertFalse(modify.findViewById<EditText>(R.id.vinEt).isEnabled)
        val confirm = modify.findViewById<View>(R.id.confirmBtn)
        confirm.performClick()
        waitFor { latestToast() == "请选择注册日期" }

        // Accepting the picker unchanged sets the date, which then reads 2019-01-01.
        modify.findViewById<View>(R.id.signupDateTv).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        modify.findViewById<EditText>(R.id.plateNumEt).setText("粤A123")
        confirm.performClick()
        waitFor { latestToast() == "请输入正确的车牌号" }
        // A plate already bound to the first rider is refused, and the edit screen stays open.
        modify.findViewById<EditText>(R.id.plateNumEt).setText(taken)
        confirm.performClick()
        waitFor { latestToast() == "该车牌已被绑定" }
        assertFalse(modify.isFinishing)
        assertEquals("2019-01-01", modify.findViewById<TextView>(R.id.signupDateTv).text)
    }
}
