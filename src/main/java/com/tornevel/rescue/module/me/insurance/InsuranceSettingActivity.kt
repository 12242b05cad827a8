/*
 * Lets the user pick an insurance company and an expiry date, then creates or updates an insurance
 * record through RescueService and opens the reminder screen. An optional InsuranceInfo arrives as
 * a JSON string extra; when present, it prefills the date and company, and saving becomes an
 * update keyed by its id. onCreate must fill the chosen fields before initView, because initView
 * renders them into the two text views. The date and company pickers write back into those same
 * fields, and requestSaveInsuranceInfo reads them to build the request.
 */
package com.tornevel.rescue.module.me.insurance

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater

import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson
import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.asyncUI
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.rescue.InsuranceInfo
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.network.wait
import com.tornevel.rescue.ui.WheelView
import com.tornevel.rescue.util.CalendarUtil
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_insurance_setting.*
import kotlinx.coroutines.delay

import org.jetbrains.anko.startActivity

class InsuranceSettingActivity : BaseActivity() {

    companion object {

        private const val INS_INFO = "insuranceInfo"

        /**
         * Passes the record as a Gson JSON string under INS_INFO so onCreate can rebuild it; a
         * null record starts the screen with no extra, which later means creating a new record.
         */
        fun startInsuranceSetting(context: BaseActivity, insuranceInfo: InsuranceInfo? = null) {
            if (insuranceInfo != null) {
                context.startActivity<InsuranceSettingActivity>(INS_INFO to Gson().toJson(insuranceInfo))
            } else {
                context.startActivity<InsuranceSettingActivity>()
            }
        }
    }

    /**
     * Loaded lazily from the string-array resource on the first company picker open, after
     * resources are available.
     */
    private val companies: MutableList<String> by lazy { resources.getStringArray(R.array.ins_company).toMutableList() }

    private var insuranceInfo: InsuranceInfo? = null

    /**
     * These defaults are replaced in initChosenDate before any view shows them.
     */
    private var chosenYear: Int = 2019

    private var chosenMonth: Int = 1

    private var chosenDay: Int = 1

    private var chosenCompany: String? = null

    private var chosenCompanyIndex: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_insurance_setting)
        // A missing extra leaves insuranceInfo null, and that null selects the create path when
        // saving.
        insuranceInfo = intent?.getStringExtra(INS_INFO)?.run { Gson().fromJson(this, InsuranceInfo::class.java) }
        initChosenDate()
        initChosenCompany()
        initView()
    }

    private fun initChosenDate() {
        val calendar = Calendar.getInstance()
        chosenYear = insuranceInfo?.expireYear ?: calendar.get(Calendar.YEAR)
        // Calendar.MONTH counts from zero, so the value is shifted to a human month. March yields
        // 2, stored as 3.
        chosenMonth = insuranceInfo?.expireMonth ?: calendar.get(Calendar.MONTH) + 1
        chosenDay = insuranceInfo?.expireDay ?: calendar.get(Calendar.DAY_OF_MONTH)
    }

    private fun initChosenCompany() {
        chosenCompany = insuranceInfo?.company
    }

    /**
     * The refresh calls depend on initChosenDate and initChosenCompany having run first in
     * onCreate.
     */
    private fun initView() = launchUI {
        refreshDate()
        refreshCompany()
        backIv.setOnClickListener { finish() }
        chooseDateTv.setOnClickListener { chooseDate() }
        chooseCompanyTv.setOnClickListener { chooseCompany() }
        saveBtn.setOnClickListener { requestSaveInsuranceInfo() }
    }

    private fun refreshDate() {
        // Pads month and day to two digits. For example, 2019, 3, 7 gives "2019-03-07", the same
        // format sent as expireDate.
        chooseDateTv.text = String.format("%d-%02d-%02d", chosenYear, chosenMonth, chosenDay)
    }

    private fun chooseDate() {
        val dialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            chosenYear = year
            // The dialog reports a zero-based month, so one is added here, and chosenMonth - 1
            // converts it back when the dialog opens.
            chosenMonth = monthOfYear + 1
            chosenDay = dayOfMonth
            refreshDate()
        }, chosenYear, chosenMonth - 1, chosenDay)
        dialog.show()
    }

    private fun refreshCompany() {
        chooseCompanyTv.text = chosenCompany
    }

    @SuppressLint("InflateParams")
    private fun chooseCompany() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_choose_ins_company, null)
        val wheelView = dialogView.findViewById<WheelView>(R.id.wheelView)
        wheelView.setItems(this@InsuranceSettingActivity.companies)
        // The wheel opens at the index of the last pick from this dialog.
        wheelView.setSelection(chosenCompanyIndex)
        wheelView.setOnWheelViewListener(object : WheelView.OnWheelViewListener {
            override fun onSelected(selectedIndex: Int, item: String) {
                // Empty items are ignored, so the current company stays chosen.
                if (item.isNotEmpty()) {
                    chosenCompany = item
                    // indexOf returns -1 when the item is not in companies.
                    chosenCompanyIndex = this@InsuranceSettingActivity.companies.indexOf(item)
                    refreshCompany()
                }
            }
        })
        MaterialDialog.Builder(this)
            .title("请选择保险公司")
            .positiveText("确定")
            .customView(dialogView, false)
            .show()
    }

    private fun requestSaveInsuranceInfo() = launchUI {
        // Saving is refused with a toast until a company is set, which also makes the later
        // non-null assertions hold.
        if (chosenCompany.isNullOrEmpty()) {
            App.toast("请选择保险公司")
            return@launchUI
        }
        val insInfo = insuranceInfo
        // With no passed-in record, a new one is created; otherwise the existing one is updated,
        // with its id sent as both policyId and id.
        val result = if (insInfo == null) {
            RescueService.createInsInfo(
                    channel = 2,
                    company = chosenCompany!!,
                    expireDate = String.format("%d-%02d-%02d", chosenYear, chosenMonth, chosenDay))
        } else {
            RescueService.updateInsInfo(
                    policyId = insInfo.id,
                    channel = 2,
                    company = chosenCompany!!,
                    expireDate = String.format("%d-%02d-%02d", chosenYear, chosenMonth, chosenDay),
                    id = insInfo.id)
        }
        // wait is given FailAttitude.TOAST, and its result is passed straight to the remind
        // screen.
        InsuranceRemindActivity.startInsuranceRemind(this@InsuranceSettingActivity, result.wait(FailAttitude.TOAST))
        // Closes this screen after the remind screen is started, so back navigation skips the
        // form.
        finish()
    }

    private fun insertEventToCalendarAsync(insuranceInfo: InsuranceInfo) = asyncUI {
        var insertStatus: Boolean? = null
        AndPermission.with(this@InsuranceSettingActivity)
                .runtime()
                .permission(Permission.READ_CALENDAR, Permission.WRITE_CALENDAR)
                .onGranted {
                    // No event is inserted when any of the year, month or day is null, and then
                    // insertStatus is false.
                    insertStatus = insuranceInfo.expireYear?.let { expireYear ->
                        insuranceInfo.expireMonth?.let { expireMonth ->
                            insuranceInfo.expireDay?.let { expireDay ->
                                val calendar = Calendar.getInstance()
                                // Month goes back to Calendar's zero-based form, and the start
                                // time is midnight. Seconds and milliseconds keep the values from
                                // getInstance.
                                calendar.set(expireYear, expireMonth - 1, expireDay, 0, 0)
                                // Arguments are evaluated left to right, so the start time is read
                                // before also sets the minute to 30. A 00:00 start therefore gets
                                // a 00:30 end.
                                CalendarUtil.insertEventToCalendar(this@InsuranceSettingActivity,
                                        calendar.timeInMillis, calendar.also { it.set(Calendar.MINUTE, 30) }.timeInMillis, "", "")
                            }
                        }
                    } ?: false
                }
                .onDenied {
                    // A denial also ends the wait loop below, because it gives insertStatus a
                    // non-null value.
                    insertStatus = false
                }
                .start()
        // Poll until one of the permission callbacks has set a result
        while (insertStatus == null) {
            // The result is set only inside the permission callbacks, so this loop keeps
            // suspending until one of them runs.
            delay(10L)
        }
    }
}
