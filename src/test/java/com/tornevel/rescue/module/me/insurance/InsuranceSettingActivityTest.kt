/*
 * Tests the insurance policy flow. choose sets an expiry date and an insurer and saves, which
 * leads to the reminder screen. The tests cover the days-remaining count and turning SMS reminders
 * off, editing an existing policy into an expired one without creating a new record, and refusing
 * to save without an insurer.
 */
package com.tornevel.rescue.module.me.insurance

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import com.tornevel.rescue.module.me.confirmDialog
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.network.wait
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class InsuranceSettingActivityTest : AppTest() {

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Fills the setting screen and taps save. It waits for the date text before opening the
     * insurer wheel so the date dialog has closed first.
     */
    private fun InsuranceSettingActivity.choose(date: LocalDate, company: Int) {
        findViewById<View>(R.id.chooseDateTv).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePickerDialog months count from zero, so monthValue - 1.
            updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        waitFor { text(R.id.chooseDateTv) == date.toString() }
        findViewById<View>(R.id.chooseCompanyTv).performClick()
        val wheel = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.wheelView)
        (wheel.getChildAt(0) as ViewGroup).getChildAt(company).performClick()
        confirmDialog()
        findViewById<View>(R.id.saveBtn).performClick()
    }

    /**
     * Reads the policy back from the server, so checks see what was saved rather than what the
     * screen shows.
     */
    private fun policy() = runBlocking { RescueService.getInsInfo().wait() }

    @Test
    fun setsThePolicyThenRemindsAndTurnsSmsOff() {
        signUp()
        // 100 days ahead, so the reminder should count "100" days.
        val expiry = LocalDate.now().plusDays(100)
        // Index 1 is expected to be 中国平安.
        start(InsuranceSettingActivity::class.java).choose(expiry, 1)

        val remind = start(InsuranceRemindActivity::class.java, nextStarted())
        waitFor { remind.text(R.id.insRemainingTv) == "100" }
        assertEquals(listOf("距离保险到期还有", expiry.toString(), "中国平安"),
            listOf(R.id.insTitleTv, R.id.expireDateTv, R.id.insCompanyTv).map { remind.text(it) })
        remind.findViewById<View>(R.id.smsAlertIv).performClick()
        confirmDialog()
        // Waits for the server to record the SMS switch as off after the confirm.
        waitFor { !policy().smsSwitch }
    }

    @Test
    fun editsThePolicyFromTheReminder() {
        signUp()
        // Index 0 is expected to be 中国人保, which the edit screen shows when reopened.
        start(InsuranceSettingActivity::class.java).choose(LocalDate.now().plusDays(10), 0)
        val remind = start(InsuranceRemindActivity::class.java, nextStarted())
        val id = policy().id
        remind.findViewById<View>(R.id.modifyIv).performClick()
        val setting = start(InsuranceSettingActivity::class.java, nextStarted())
        assertEquals("中国人保", setting.text(R.id.chooseCompanyTv))
        // Yesterday is in the past, so the reminder must show the policy as expired; index 2 is
        // expected to be 太平洋保险.
        setting.choose(LocalDate.now().minusDays(1), 2)

        val expired = start(InsuranceRemindActivity::class.java, nextStarted())
        waitFor { expired.text(R.id.insRemainingTv) == "已过期" }
        assertEquals("太平洋保险", expired.text(R.id.insCompanyTv))
        // The SMS icon is hidden for an expired policy.
        assertEquals(View.GONE, expired.findViewById<View>(R.id.smsAlertIv).visibility)
        // The same id shows that editing updated the policy rather than adding a new one.
        assertEquals(id, policy().id)
    }

    @Test
    fun aPolicyNeedsAnInsurer() {
        signUp()
        val setting = start(InsuranceSettingActivity::class.java)
        // Nothing is chosen, so saving must only show a toast and keep the screen open.
        setting.findViewById<View>(R.id.saveBtn).performClick()
        waitFor { latestToast() == "请选择保险公司" }
        assertFalse(setting.isFinishing)
    }
}
