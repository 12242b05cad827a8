/*
 * Drives device binding through a scanner that reads a generated QR picture, and checks each
 * result on the screen, on the server and in the stored binding. showCode must run before the add
 * button is tapped, because forResult then runs the scanner screen and hands its result back. A
 * code holds a serial and a hardware id separated by a line break. After binding, a certified
 * vehicle goes on to activation and an uncertified one goes home.
 */
package com.tornevel.rescue.module.device

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import com.tornevel.rescue.module.forResult
import com.tornevel.rescue.module.main.MainActivity
import com.tornevel.rescue.module.rescue.RescueActivateActivity
import com.tornevel.rescue.module.rider
import com.tornevel.rescue.module.serverBinding
import com.tornevel.rescue.module.texts
import com.tornevel.rescue.store.UserStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class DevicesTest : AppTest() {

    /**
     * Camera permission is granted before every test, so no test stops at a permission request.
     */
    @Before
    fun camera() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

    /** Puts a QR code of [text] in front of the scanner. */
    private fun showCode(text: String) {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        // Each set module of the 200 by 200 matrix becomes a black pixel and each unset one a
        // white pixel.
        for (x in 0 until 200) for (y in 0 until 200) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        val file = File.createTempFile("code", ".png")
        // PNG is lossless, so the quality argument has no effect and the saved picture matches the
        // matrix exactly.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A system property stays set for the whole JVM, so every test that scans sets its own
        // code first.
        System.setProperty("rescue.scanner.picture", file.path)
    }

    @Test
    fun bindsScannedDeviceThenGoesOnToActivation() {
        rider(device = false)
        // Serial and hardware id are separated by CRLF here, and the assertions below expect
        // exactly these two values back.
        showCode("SN00001\r\nHW-0001")
        val screen = start(BindDeviceActivity::class.java)
        screen.findViewById<View>(R.id.addDeviceBtn).performClick()
        forResult(screen)
        waitFor { screen.isFinishing }
        assertEquals("绑定成功", latestToast())
        // The vehicle is certified and E-Call is not active, so binding goes on to activation.
        assertEquals(RescueActivateActivity::class.java.name, nextStarted().component!!.className)
        val device = serverBinding().devices!!.single()
        assertEquals("SN00001" to "HW-0001", device.sn to device.hwId)
        assertEquals("SN00001", UserStore.loadBinding().devices!!.single().sn)
    }

    @Test
    fun listAddsByScanAndUnbinds() {
        val sn = rider().devices!!.single().sn
        showCode("SN00002\r\nHW-0002")
        val screen = start(DevicesActivity::class.java)
        assertEquals(listOf("我的设备", "解绑", "E-Call智能终端", sn, "本田", UserStore.loadBinding().vehicles!![0].plateNum),
            texts(screen.window.decorView).take(6))
        screen.findViewById<View>(R.id.addDeviceBtn).performClick()
        forResult(screen)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.adapter!!.itemCount == 2 }
        assertEquals("绑定成功", latestToast())
        assertEquals(listOf(sn, "SN00002"), serverBinding().devices!!.map { it.sn })

        // On the first pass it is 0, so the wait is for 1 row; on the second pass the wait is for
        // 0 rows.
        repeat(2) {
            screen.findViewById<View>(R.id.deleteIv).performClick()
            (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
            waitFor { list.adapter!!.itemCount == 1 - it }
        }
        assertTrue(serverBinding().devices!!.isEmpty() && UserStore.loadBinding().devices!!.isEmpty())
        assertTrue(screen.findViewById<View>(R.id.emptyGroup).isShown)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.deleteIv).visibility)
    }

    @Test
    fun refusesOtherCodesAndDevicesOfOtherVehicles() {
        // The first rider owns this serial. The second rider() signs up another user, whose
        // vehicle has no device, and the server and store checks below apply to that user.
        val taken = rider().devices!!.single().sn
        rider(device = false)
        val screen = start(BindDeviceActivity::class.java)
        showCode("https://example.com/not-a-device")
        screen.findViewById<View>(R.id.addDeviceBtn).performClick()
        forResult(screen)
        waitFor { latestToast() == "扫描失败" }

        // This code uses a plain LF separator. Its serial already belongs to the first rider's
        // vehicle, so binding must be refused.
        showCode("$taken\nHW-9")
        Thread.sleep(600)
        screen.findViewById<View>(R.id.addDeviceBtn).performClick()
        forResult(screen)
        waitFor { latestToast() == "设备已被其他车辆绑定" }
        assertTrue(!screen.isFinishing && serverBinding().devices!!.isEmpty() && UserStore.loadBinding().devices!!.isEmpty())
    }

    @Test
    fun uncertifiedVehicleGoesHomeAfterBinding() {
        // Without certification, binding leads to the home screen instead of activation.
        rider(verified = false, device = false)
        showCode("SN00003\nHW-0003")
        val screen = start(BindDeviceActivity::class.java)
        screen.findViewById<View>(R.id.addDeviceBtn).performClick()
        forResult(screen)
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
    }
}
