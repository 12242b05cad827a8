/*
 * Checks the dashcam settings screen against the device state kept in the card folder. device()
 * reloads NVTK_SETTINGS.properties on every call, and NVTKitModel.qryDeviceStatus() gives the
 * switch entries. Each check therefore sees what the screen actually sent, not what it shows.
 * Dialog input goes through the latest MaterialDialog, so the click that opens a dialog must come
 * right before answer() or dialog().
 */
package com.tornevel.rescue.module.louie

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.ntk.nvtkit.NVTKitModel
import com.tornevel.rescue.R
import java.io.File
import java.util.Properties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class LouieSettingTest : DashcamTest() {

    /**
     * A fresh Properties object each call; when the file is absent the result is empty, which lets
     * the short-password test expect null.
     */
    private fun device() = Properties().apply { File(card, "NVTK_SETTINGS.properties").takeIf { it.isFile }?.reader()?.use { load(it) } }

    /**
     * The resource id the image's current drawable was created from, used to tell the on and off
     * switch images apart.
     */
    private fun ImageView.shows() = shadowOf(drawable).createdFromResId

    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    /**
     * Types into the latest dialog's input field and presses its positive button; it needs a
     * dialog that has an input field.
     */
    private fun answer(input: String) = dialog().run {
        inputEditText!!.setText(input)
        getActionButton(DialogAction.POSITIVE).performClick()
    }

    /** Job 3: the device's switches, Wi-Fi name and password, format, factory reset and firmware version. */
    @Test
    fun switchesWifiFormatResetVersion() {
        val video = put("CARDV/MOVIE/20200101080000_0001.MP4")
        val setting = start(LouieSettingActivity::class.java)
        fun view(id: Int) = setting.findViewById<View>(id)
        val audio = view(R.id.audioIv) as ImageView
        val stamp = view(R.id.watermarkIv) as ImageView
        // The version text only appears after the device query answers, so it is waited for rather
        // than read at once.
        waitFor { (view(R.id.versionTv) as TextView).text == "NVTK-STANDIN-1.0" }
        waitFor { audio.shows() == R.drawable.louie_switch_on && stamp.shows() == R.drawable.louie_switch_on }

        audio.performClick()
        stamp.performClick()
        assertEquals(R.drawable.louie_switch_off, audio.shows())
        assertEquals(R.drawable.louie_switch_off, stamp.shows())
        // The whole status map is compared, so both entries must read 0 after the two clicks, and
        // any extra key fails the check.
        waitFor { NVTKitModel.qryDeviceStatus() == mapOf("2007" to "0", "2008" to "0") }

        view(R.id.wifiSsidIv).performClick()
        assertEquals("Wi-Fi名称设置", dialog().titleView.text.toString())
        answer("LOUIE-road")
        waitFor { latestToast() == "修改 ssid 成功" }
        assertEquals("LOUIE-road", device().getProperty("ssid"))
        view(R.id.wifiPwdIv).performClick()
        answer("road2020!")
        waitFor { latestToast() == "修改密码成功" }
        assertEquals("road2020!", device().getProperty("password"))

        view(R.id.deviceCleanGroup).performClick()
        assertEquals("确定要格式化设备吗？", dialog().contentView!!.text.toString())
        // Formatting empties the card, so the video put there at the start of the test must be
        // gone.
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        waitFor { latestToast() == "设备格式化成功" }
        assertFalse(video.exists())

        view(R.id.deviceResetGroup).performClick()
        assertEquals("确定要恢复出厂设置吗？", dialog().contentView!!.text.toString())
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        waitFor { latestToast() == "恢复出厂设置成功" }
        // After the factory reset, both status entries read 1 again.
        assertEquals(mapOf("2007" to "1", "2008" to "1"), NVTKitModel.qryDeviceStatus())
    }

    /** The switches are redrawn on the main thread once the status query answers, not on the query's own. */
    @Test
    fun switchesRedrawnOnTheMainThread() {
        // The stand-in's settings are locked on its class, so the query answers only once the screen is open.
        val audio = synchronized(NVTKitModel::class.java) { start(LouieSettingActivity::class.java).findViewById<ImageView>(R.id.audioIv) }
        Thread.sleep(1000) // the query answers meanwhile, while the main thread runs nothing
        // Still the off image: had the answer been drawn on the query's own thread, the on image
        // would already show here.
        assertEquals(R.drawable.louie_switch_off, audio.shows())
        // The on image appears only once the redraw queued for the main thread runs.
        waitFor { audio.shows() == R.drawable.louie_switch_on }
    }

    /** A Wi-Fi password under 8 characters never reaches the device. */
    @Test
    fun shortPasswordRefused() {
        val setting = start(LouieSettingActivity::class.java)
        setting.findViewById<View>(R.id.wifiPwdIv).performClick()
        // Seven characters, one fewer than the minimum the toast names.
        answer("1234567")
        waitFor { latestToast() == "密码至少8位" }
        // Null means no password was ever written to the device file.
        assertNull(device().getProperty("password"))
    }
}
