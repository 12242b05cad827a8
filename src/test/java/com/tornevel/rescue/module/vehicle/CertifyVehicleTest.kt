/*
 * Tests vehicle certification from a photographed driving licence. licence() writes a small JPEG
 * and, when recognition should succeed, a JSON of recognised fields beside it, then points the
 * rescue.camera.picture system property at the JPEG. photo() taps the photo view and passes the
 * screen to forResult. The tests then check how recognised fields fill the form, how typed values
 * are validated, and what the server binding and UserStore hold afterwards.
 */
package com.tornevel.rescue.module.vehicle

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import com.tornevel.rescue.module.device.BindDeviceActivity
import com.tornevel.rescue.module.forResult
import com.tornevel.rescue.module.main.MainActivity
import com.tornevel.rescue.module.opened
import com.tornevel.rescue.module.rider
import com.tornevel.rescue.module.serverBinding
import com.tornevel.rescue.store.UserStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class CertifyVehicleTest : AppTest() {

    /** Puts a driving licence in front of the OCR camera; recognition reads these fields on it, or nothing unless [seen]. */
    private fun licence(plate: String, engine: String = "E1234567", seen: Boolean = true) {
        // Each call makes a new temp directory, so the pictures of different tests never share a
        // path.
        val picture = File(createTempDir("licence"), "licence.jpg")
        // Writes a blank 40×30 JPEG at quality 90 as the picture.
        picture.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The JSON sits at the picture path plus .json; its registration date 20190315 later shows
        // as 2019-03-15. When seen is false, only the image exists.
        if (seen) File(picture.path + ".json").writeText("""{"log_id": 1, "words_result_num": 4, "words_result": {"号牌号码": {"words": "$plate"},
            "车辆识别代号": {"words": "LHJ00000000000001"}, "发动机号码": {"words": "$engine"}, "注册日期": {"words": "20190315"}}}""")
        // A system property is JVM-wide, so this stays set for later tests in the same JVM until
        // another call overwrites it.
        System.setProperty("rescue.camera.picture", picture.path)
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun photo(screen: Activity) {
        screen.findViewById<View>(R.id.photoIv).performClick()
        forResult(screen)
    }

    @Test
    fun firstVehicleIsCreatedAndCertifiedFromLicencePhoto() {
        // The plate reuses the last five digits of the new user's mobile after a province prefix,
        // giving each run its own plate.
        val plate = "粤C" + signUp().first.mobile.takeLast(5)
        licence(plate)
        start(MainActivity::class.java)
        // A new user with no vehicle is sent from the main screen to the create-and-certify
        // screen.
        val screen = opened(CreateAndCertifyVehicleActivity::class.java)
        photo(screen)
        waitFor { screen.text(R.id.certifyTv) == "已扫描" }
        // Recognised values fill the plate, VIN, engine number and the reformatted date.
        assertEquals(listOf(plate, "LHJ00000000000001", "E1234567", "2019-03-15"),
            listOf(R.id.plateEt, R.id.vinEt, R.id.engineEt, R.id.dateTv).map { screen.text(it) })
        screen.findViewById<View>(R.id.okBtn).performClick()
        waitFor { screen.isFinishing }
        opened(BindDeviceActivity::class.java)
        val saved = serverBinding().vehicles!!.single()
        // isVerified is 1 after certification, against 0 in the test without a photo.
        assertEquals(listOf(plate, "LHJ00000000000001", "E1234567", "2019-03-15", 1),
            listOf(saved.plateNum, saved.vin, saved.engineNum, saved.regDate, saved.isVerified))
        assertEquals(saved.vehicleId, UserStore.loadBinding().defaultVehicle!!.vehicleId)
    }

    @Test
    fun firstVehicleWithoutPhotoIsCreatedUncertified() {
        val plate = "粤D" + signUp().first.mobile.takeLast(5)
        val screen = start(CreateAndCertifyVehicleActivity::class.java)
        // 粤D123 has only three digits after the prefix and is refused with the real-plate message.
        screen.findViewById<EditText>(R.id.plateEt).setText("粤D123")
        screen.findViewById<View>(R.id.okBtn).performClick()
        waitFor { latestToast() == "请输入真实的车牌号" }
        screen.findViewById<EditText>(R.id.plateEt).setText(plate)
        Thread.sleep(600)
        screen.findViewById<View>(R.id.okBtn).performClick()
        waitFor { screen.isFinishing }
        opened(BindDeviceActivity::class.java)
        val saved = serverBinding().vehicles!!.single()
        // Without a photo the VIN is saved empty and the vehicle is not verified.
        assertEquals(listOf(plate, "", 0), listOf(saved.plateNum, saved.vin, saved.isVerified))
    }

    @Test
    fun uncertifiedVehicleIsCertifiedFromItsBadge() {
        val vehicle = rider(verified = false, device = false).vehicles!![0]
        // The licence reads the vehicle's own plate but an engine number of only E12, which the
        // form refuses until it is replaced.
        licence(vehicle.plateNum!!, engine = "E12")
        val mine = start(VehicleActivity::class.java)
        mine.findViewById<View>(R.id.certifyTitleTv).performClick()
        // The certify title opens a dialog whose OK button leads on to certification.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.okBtn).performClick()
        val screen = opened(CertifyVehicleActivity::class.java)
        assertEquals("认证车辆", screen.text(R.id.titleTv))
        photo(screen)
        waitFor { screen.findViewById<View>(R.id.infoGroup).isShown }
        val ok = screen.findViewById<View>(R.id.okBtn)
        ok.performClick()
        waitFor { latestToast() == "请输入真实的发动机号" }
        screen.findViewById<EditText>(R.id.engineEt).setText("E1234567")
        ok.performClick()
        waitFor { screen.isFinishing }
        assertEquals("认证成功", latestToast())
        opened(BindDeviceActivity::class.java)
        val saved = serverBinding().vehicles!!.single()
        // The saved vehicle takes the typed engine number and the recognised date. The stored
        // default vehicle's model now carries the brand 本田.
        assertEquals(listOf("E1234567", "2019-03-15", 1), listOf(saved.engineNum, saved.regDate, saved.isVerified))
        assertEquals("本田", UserStore.loadBinding().defaultVehicle!!.carModel!!.brandName)
    }

    @Test
    fun unreadableLicenceLeavesFormClosed() {
        val vehicle = rider(verified = false).vehicles!![0]
        licence(vehicle.plateNum!!, seen = false)
        // Built directly with the vehicle extra, skipping the badge and dialog path.
        val screen = Robolectric.buildActivity(CertifyVehicleActivity::class.java,
            android.content.Intent(app, CertifyVehicleActivity::class.java).putExtra("vehicle", vehicle)).setup().get()
        photo(screen)
        waitFor { latestToast() == "识别失败" }
        // A failed read leaves the info group hidden and the OK button disabled.
        assertFalse(screen.findViewById<View>(R.id.infoGroup).isShown || screen.findViewById<View>(R.id.okBtn).isEnabled)
    }
}
