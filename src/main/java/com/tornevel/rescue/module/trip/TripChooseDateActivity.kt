/*
 * Shows a month calendar for the bound default vehicle and marks the days that have trips with a
 * dot. Each month shown triggers getTripOfMonth, which fetches that month's trip dates and adds
 * them to the shared TripDecorator. The same decorator then decides both which days get a dot and
 * whether a tapped day opens TripsOfDateActivity. The activity closes at once if there is no
 * default vehicle.
 */
package com.tornevel.rescue.module.trip

import android.graphics.Color
import android.os.Bundle
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.CalendarMode
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.prolificinteractive.materialcalendarview.spans.DotSpan
import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.removeDuplicate
import com.tornevel.rescue.extension.takeYearMonthOfDateFormat
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.store.TripDateStore.CachedTripDate
import com.tornevel.rescue.store.UserStore
import kotlinx.android.synthetic.main.activity_trip_choose_date.*
import kotlinx.coroutines.delay
import org.jetbrains.anko.startActivity
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.TemporalAdjusters

class TripChooseDateActivity : BaseActivity() {

    /**
     * Read once when the activity is created; onCreate finishes early on null, which is what the
     * later vehicle!! in getTripOfMonth relies on.
     */
    val vehicle = UserStore.loadBinding().defaultVehicle

    private val tripDecorator = TripDecorator()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarDark()
        if (vehicle == null) {
            App.toast("车辆为空, 怎么回事？")
            finish()
            return
        }
        setContentView(R.layout.activity_trip_choose_date)
        backIv.setOnClickListener { finish() }
        initCalendar()
        initDate()

    }


    private fun initCalendar() = launchUI {
        calendarView.state().edit()
            .setMaximumDate(CalendarDay.today())
            .setCalendarDisplayMode(CalendarMode.MONTHS)
            .commit()
        calendarView.setOnMonthChangedListener { widget, date -> getTripOfMonth(date.date) }
        calendarView.addDecorator(tripDecorator)
        // The selection is cleared straight away so no day stays highlighted; only days the
        // decorator marks open the trip list.
        calendarView.setOnDateChangedListener { widget, date, selected ->
            calendarView.setDateSelected(date, false)
            if (tripDecorator.shouldDecorate(date)) {
                goToTripOfDate(date.date)
            }
        }
    }

    private fun initDate() {
        val today = LocalDate.now()
        // Builds day 1 of the current month, so today's 17th gives the 1st of the same month and
        // year.
        val startDate = LocalDate.of(today.year, today.month, 1)
        getTripOfMonth(startDate)
    }

    fun goToTripOfDate(date: LocalDate) {
        calendarView.removeDuplicate {
            startActivity<TripsOfDateActivity>(TripsOfDateActivity.KEY_DATE to date)
        }
    }

    fun getTripOfMonth(startDate: LocalDate) = launchUI {
        // The range covers the whole month, e.g. ending on the 28th for February in a non-leap
        // year.
        val endDate = startDate.with(TemporalAdjusters.lastDayOfMonth())
        val format = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        // 是否强制访问远程
        val isLoadRemote =
            startDate.format(format).takeYearMonthOfDateFormat() !=
                    LocalDate.now().format(format).takeYearMonthOfDateFormat()

        val dates = RescueService.getCachedTripsCalendarByDateRange(
            vehicle!!.vehicleId,
            startDate.format(format),
            endDate.format(format),
            isLoadRemote
        )
        // An empty result leaves the decorator and the calendar unchanged.
        if (dates.dates.isNotEmpty()) {
            tripDecorator.updateDates(dates)
            delay(500)
            calendarView.invalidateDecorators()
        }

    }

    class TripDecorator : DayViewDecorator {

        companion object {

            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        }

        /**
         * Gains one entry per loaded month with dates; loading the same month again appends
         * another entry rather than replacing the old one.
         */
        val cachedTripDates = mutableListOf<CachedTripDate>()

        fun updateDates(dates: CachedTripDate) {
            cachedTripDates.add(dates)
        }

        /**
         * Flattens every cached list on each call and matches the day as a yyyy-MM-dd string, so
         * the cached dates must use that exact format.
         */
        override fun shouldDecorate(day: CalendarDay): Boolean {
            val date = day.date.format(formatter)
            val dates = mutableListOf<String>()
            cachedTripDates.forEach { dates.addAll(it.dates) }
            return dates.contains(date)
        }

        override fun decorate(view: DayViewFacade) {
            // Marks each matching day with a green dot of radius 5.
            view.addSpan(DotSpan(5f, Color.GREEN))
        }
    }
}
