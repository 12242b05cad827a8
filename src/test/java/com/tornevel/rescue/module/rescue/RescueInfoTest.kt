/*
 * Covers the rescue information screen in three states. A rider from rider() gets an activation
 * form with the own mobile prefilled and no save action. A rider with ecall sees the saved info
 * with save instead of activate. A rider missing a device or certification gets a dialog that
 * first sends them to the device list or to certification. Saved values are checked by reading
 * rescue info back through RescueService.
 */
package com.tornevel.rescue.module.rescue

import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import com.tornevel.rescue.module.device.DevicesActivity
import com.tornevel.rescue.module.fill
import com.tornevel.rescue.module.opened
import com.tornevel.rescue.module.rider
import com.tornevel.rescue.module.vehicle.CertifyVehicleActivity
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.network.wait
import com.tornevel.rescue.store.UserStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class RescueInfoTest : AppTest() {

    /**
     * Reads a TextView's current text as a plain String, so it compares with string literals.
     */
    private fun RescueInfoActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Blocks on the service call so the assertions see the stored rescue info.
     */
    private fun info(vehicleId: String) = runBlocking { RescueService.getRescueInfo(vehicleId).wait() }

    @Test
    fun activatesWithOwnMobilePrefilled() {
        val vehicle = rider().vehicles!![0]
        val screen = start(RescueInfoActivity::class.java)
        // Waits a fixed 1.5 s of wall-clock time, not a condition, before reading the prefilled
        // fields.
        val loaded = System.currentTimeMillis() + 1500
        waitFor { System.currentTimeMillis() > loaded }
        assertEquals(UserStore.loadUserInfo().mobile, screen.text(R.id.mobileEt))
        assertEquals("开启救援服务", screen.text(R.id.titleTv))
        // In activation mode the save action is hidden; the activated mode below hides the
        // activate button instead.
        assertFalse(screen.findViewById<View>(R.id.saveTv).isShown)
        fill(screen, R.id.nameEt to "王五", R.id.contactNameEt to "赵六", R.id.contactPhoneEt to "13600000002")
        screen.findViewById<View>(R.id.activeBtn).performClick()
        waitFor { screen.isFinishing }
        assertEquals("激活成功，次日生效", latestToast())
        // The mobile is never typed in this test, yet the saved mobile equals the user's own, so
        // the prefilled value is what gets sent.
        assertEquals(listOf("王五", UserStore.loadUserInfo().mobile, "赵六"), info(vehicle.vehicleId).let { listOf(it.name, it.mobile, it.emergencyContactPerson) })
    }

    @Test
    fun showsActivatedInfoAndSavesEdits() {
        val vehicle = rider(ecall = true).vehicles!![0]
        val screen = start(RescueInfoActivity::class.java)
        waitFor { screen.text(R.id.titleTv) == "我的救援信息" }
        assertEquals(listOf("张三", "李四", "13900000000", "朋友"),
            listOf(R.id.nameEt, R.id.contactNameEt, R.id.contactPhoneEt, R.id.contactRelationshipEt).map { screen.text(it) })
        assertFalse(screen.findViewById<View>(R.id.activeBtn).isShown)
        val save = screen.findViewById<View>(R.id.saveTv)
        // A 10-digit contact phone is refused and the screen stays open; the 11-digit one below
        // passes.
        fill(screen, R.id.contactPhoneEt to "1381111222")
        save.performClick()
        waitFor { latestToast() == "请输入正确的紧急联系人电话" }
        assertFalse(screen.isFinishing)
        fill(screen, R.id.contactPhoneEt to "13811112222", R.id.contactRelationshipEt to "同事")
        // Pauses 600 ms before the second click on save.
        Thread.sleep(600)
        save.performClick()
        waitFor { screen.isFinishing }
        assertEquals("修改成功", latestToast())
        assertEquals(listOf("13811112222", "同事"), info(vehicle.vehicleId).let { listOf(it.emergencyContactPhone, it.emergencyContact) })
    }

    @Test
    fun asksForDeviceThenCertificationFirst() {
        rider(device = false)
        var screen = start(RescueInfoActivity::class.java)
        // The dialog is read right after start without waiting, so it must already be shown while
        // the screen starts; the cast expects a MaterialDialog.
        var dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("尚未激活设备，暂时无法使用救援服务，是否立即激活设备？", dialog.contentView!!.text.toString())
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        waitFor { screen.isFinishing }
        opened(DevicesActivity::class.java)

        // A second scenario in the same test with a new rider. Here the positive button opens
        // certification with a vehicle extra.
        rider(verified = false)
        screen = start(RescueInfoActivity::class.java)
        dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("为了更好的救援服务，我们需要准确的车辆信息，请先认证车辆", dialog.contentView!!.text.toString())
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        waitFor { screen.isFinishing }
        assertTrue(opened(CertifyVehicleActivity::class.java).intent.hasExtra("vehicle"))
    }
}
