/*
 * Drives rescue activation end to end through home's guide dialogs. For a rider from rider(), the
 * activation guide leads to the activation form. For a rider without certification or device, the
 * certification guide leads to certification. Results are read back from RescueService with
 * runBlocking, so the checks see what the server stored. Before each test, reflection clears two
 * static flags on RescueActivateFlow so that home offers its guides again.
 */
package com.tornevel.rescue.module.rescue

import android.app.Dialog
import android.view.View
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import com.tornevel.rescue.module.fill
import com.tornevel.rescue.module.main.MainActivity
import com.tornevel.rescue.module.opened
import com.tornevel.rescue.module.rescue.ui.RescueActivateDialog
import com.tornevel.rescue.module.rider
import com.tornevel.rescue.module.vehicle.CertifyVehicleActivity
import com.tornevel.rescue.module.vehicle.ui.VehicleCertifyDialog
import com.tornevel.rescue.network.dto.Vehicle
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.network.wait
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class RescueActivateTest : AppTest() {

    /** Home offers each guide once per process (other tests may have seen them): start as a new process. */
    @Before
    fun newProcess() = listOf("vehicleShowed", "rescueShowed").forEach {
        // isAccessible lets reflection write the field whatever its visibility. setBoolean with a
        // null receiver works here because the fields are static; on an instance field it would
        // throw NullPointerException.
        RescueActivateFlow::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(null, false)
    }

    /** The guide dialog of [type] that home shows. */
    private fun guide(type: Class<out Dialog>): Dialog {
        start(MainActivity::class.java)
        var dialog: Dialog? = null
        // Polls the shown dialogs for the first one of the requested class that is still showing.
        // The also block stores the match in dialog, so one pass both captures it and ends the
        // wait.
        waitFor { ShadowDialog.getShownDialogs().firstOrNull { type.isInstance(it) && it.isShowing }.also { dialog = it } != null }
        return dialog!!
    }

    @Test
    fun homeGuideOfCertifiedVehicleLeadsToActivation() {
        val vehicle = rider().vehicles!![0]
        guide(RescueActivateDialog::class.java).findViewById<View>(R.id.okBtn).performClick()
        val screen = opened(RescueActivateActivity::class.java)
        fill(screen, R.id.nameEt to "王五", R.id.mobileEt to "13600000001", R.id.contactNameEt to "赵六",
            R.id.contactPhoneEt to "13600000002", R.id.contactRelationshipEt to "夫妻")
        screen.findViewById<View>(R.id.activeBtn).performClick()
        waitFor { screen.isFinishing }
        assertEquals("激活成功，次日生效", latestToast())
        opened(MainActivity::class.java)
        // Reads back what the form sent. The five fields map in order to name, mobile,
        // emergencyContactPerson, emergencyContactPhone and emergencyContact, so the relationship
        // field lands in emergencyContact.
        val info = runBlocking { RescueService.getRescueInfo(vehicle.vehicleId).wait() }
        assertEquals(listOf("王五", "13600000001", "赵六", "13600000002", "夫妻"),
            listOf(info.name, info.mobile, info.emergencyContactPerson, info.emergencyContactPhone, info.emergencyContact))
    }

    @Test
    fun homeGuideOfUncertifiedVehicleLeadsToCertification() {
        val vehicle = rider(verified = false, device = false).vehicles!![0]
        guide(VehicleCertifyDialog::class.java).findViewById<View>(R.id.okBtn).performClick()
        val screen = opened(CertifyVehicleActivity::class.java)
        // The certification screen gets the vehicle as a Serializable extra named vehicle, and it
        // must be the rider's own vehicle.
        assertEquals(vehicle.vehicleId, (screen.intent.getSerializableExtra("vehicle") as Vehicle).vehicleId)
    }

    @Test
    fun activationChecksEachField() {
        val vehicle = rider().vehicles!![0]
        val screen = start(RescueActivateActivity::class.java)
        val active = screen.findViewById<View>(R.id.activeBtn)
        // Each pass clicks with the next field still empty and expects that field's message, then
        // fills it: names with 王五, phones with 13600000001. Reordering these pairs would break the
        // expected toasts.
        for ((field, toast) in listOf(R.id.nameEt to "请输入姓名", R.id.mobileEt to "请输入正确的手机号",
                R.id.contactNameEt to "请输入紧急联系人姓名", R.id.contactPhoneEt to "请输入正确的紧急联系人电话")) {
            // Pauses 600 ms before each click on the activate button, as the other repeated-click
            // tests here do.
            Thread.sleep(600)
            active.performClick()
            waitFor { latestToast() == toast }
            fill(screen, field to if (field == R.id.nameEt || field == R.id.contactNameEt) "王五" else "13600000001")
        }
        // With all four fields set, a 10-digit mobile is still refused with the mobile message, so
        // the length is checked and not just presence.
        fill(screen, R.id.mobileEt to "1360000000")
        Thread.sleep(600)
        active.performClick()
        waitFor { latestToast() == "请输入正确的手机号" }
        // No rescue record was created for the vehicle: the info comes back with a null id.
        assertNull(runBlocking { RescueService.getRescueInfo(vehicle.vehicleId).wait() }.id)
    }
}
