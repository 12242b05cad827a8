/*
 * Checks trip browsing. A calendar dots the days with trips and moves month by month, a list shows
 * one day's trips, and a trip's detail shows its map route and event list. Top-level helpers make
 * a signed-up user with one vehicle and a bound device, read yesterday's trips and build the
 * detail screen's intent. All date checks are relative to today, since the seeded trips lie a
 * fixed number of days back.
 */
package com.tornevel.rescue.module.trip

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.maps.MapView
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.spans.DotSpan
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import com.tornevel.rescue.network.dto.Trip
import com.tornevel.rescue.network.dto.Vehicle
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.network.wait
import com.tornevel.rescue.store.UserStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDate

/** A new user with a vehicle and its device, bindings stored as after login; the seed's trips ride on any vehicle. */
fun AppTest.signUpWithVehicle(): Vehicle = runBlocking {
    val mobile = signUp().first.mobile
    // The plate takes the province prefix plus the last five digits of a fresh mobile from
    // newMobile, not the signed-up one.
    val vehicle = RescueService.createVehicle("粤A" + AppTest.newMobile().takeLast(5), null, null, null).wait()
    // Device identifiers come from the signed-up mobile with T and HW prefixes, so each new user
    // binds its own device.
    RescueService.bindDevice("T$mobile", "HW$mobile", vehicle.vehicleId).wait()
    // Stores the bindings as fetched from the server, so the screens and the return value read the
    // new vehicle as the default.
    UserStore.saveBinding(RescueService.getBindings().wait())
    UserStore.loadBinding().defaultVehicle!!
}

/** The seed's trips of yesterday, newest first. */
fun tripsOfYesterday(vehicle: Vehicle): List<Trip> =
    runBlocking { RescueService.getTripsOfDate(vehicle.vehicleId, LocalDate.now().minusDays(1).toString()).wait() }

/**
 * Puts the trip id and its begin and end times under the extra names trip, start and end.
 */
fun detailIntent(trip: Trip): Intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), TripDetailActivity::class.java)
    .putExtra("trip", trip.tripId).putExtra("start", trip.tripBeginTime).putExtra("end", trip.tripEndTime)

class TripCalendarTest : AppTest() {

    // Fixed once per test instance; tripDays and every date check below are relative to it.
    private val today = LocalDate.now()

    /** The seed's trips ride 1, 2, 6 and 35 days ago. */
    private val tripDays = listOf(1L, 2, 6, 35).map { today.minusDays(it) }

    // Every date of the month the calendar displays, from day 1 to the month's last day.
    private fun MaterialCalendarView.month() = (1..currentDate.date.lengthOfMonth()).map { currentDate.date.withDayOfMonth(it) }

    // Days whose facade carries a DotSpan. A day for which getDayFacade returns null counts as
    // undotted.
    private fun MaterialCalendarView.dotted() = month().filter { getDayFacade(CalendarDay.from(it))?.spans.orEmpty().any { s -> s is DotSpan } }

    // Trip days within the displayed month, in the same order as month(). The two lists compare
    // equal only when exactly those days are dotted.
    private fun MaterialCalendarView.tripDaysShown() = month().filter { it in tripDays }

    private fun RecyclerView.row(i: Int): View {
        // Scrolls first so the holder for position i gets bound, then waits for it before
        // returning its item view.
        scrollToPosition(i)
        waitFor { findViewHolderForAdapterPosition(i) != null }
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Job 8: days with trips are dotted, month by month; a day lists its trips; a trip shows its route, score and events. */
    @Test
    fun calendarDayTripsAndDetail() {
        signUpWithVehicle()
        val calendar = start(TripChooseDateActivity::class.java).findViewById<MaterialCalendarView>(R.id.calendarView)
        // Waits until the dotted days equal this month's trip days.
        waitFor { calendar.dotted() == calendar.tripDaysShown() }
        calendar.goToNext()
        // After goToNext the calendar still shows the current month as its first day, so later
        // months cannot be reached.
        assertEquals(today.withDayOfMonth(1), calendar.currentDate.date)
        // Walks back one month at a time to the month of the trip 35 days ago, which can be one or
        // two months back. Each month's dots are checked on the way.
        while (calendar.currentDate.date != tripDays.last().withDayOfMonth(1)) {
            calendar.goToPrevious()
            waitFor { calendar.dotted() == calendar.tripDaysShown() }
        }
        assertTrue(tripDays.last() in calendar.dotted())
        // Returns to the month of yesterday's trip, which is the current month unless today is the
        // first.
        while (calendar.currentDate.date != tripDays[0].withDayOfMonth(1)) calendar.goToNext()

        // A click on a day without trips that is not after today must start nothing. After the
        // trip day's click, only one intent was started, and nothing further.
        calendar.getDayView(CalendarDay.from(calendar.month().first { it !in tripDays && !it.isAfter(today) }))!!.performClick()
        calendar.getDayView(CalendarDay.from(tripDays[0]))!!.performClick()
        val intent = nextStarted()
        assertEquals(TripsOfDateActivity::class.java.name, intent.component!!.className)
        assertNull(shadowOf(app).nextStartedActivity)
        // The date travels as a Serializable LocalDate extra.
        assertEquals(tripDays[0], intent.getSerializableExtra("date"))

        val day = start(TripsOfDateActivity::class.java, intent)
        // The title is the year, then month and day zero-padded: month 3 and day 5 give 03 and 05.
        assertEquals(tripDays[0].run { "${year}年%02d月%02d日".format(monthValue, dayOfMonth) }, day.findViewById<TextView>(R.id.titleTv).text)
        val trips = day.findViewById<RecyclerView>(R.id.tripRv)
        waitFor { trips.adapter!!.itemCount == 2 }
        // Rows run latest first: the 18:20 trip is row 0 and the 08:10 trip is row 1.
        assertEquals("18:20 - 18:30", trips.row(0).text(R.id.tripTimeTv))
        val first = trips.row(1)
        assertEquals(listOf("08:10 - 08:22", "91", "1", "1", "1"),
            listOf(R.id.tripTimeTv, R.id.tripScoreTv, R.id.tripTurnCountTv, R.id.tripSpeedUpCountTv, R.id.tripSpeedDownCountTv).map { first.text(it) })
        val mileage = first.text(R.id.tripMileTv)
        // The mileage value is not pinned; only its form is: digits, one decimal, then km, e.g.
        // 12.3km. The same text is expected again on the detail screen.
        assertTrue(mileage.matches(Regex("\\d+\\.\\dkm")))

        first.performClick()
        val detail = start(TripDetailActivity::class.java, nextStarted())
        // The detail title joins the day as yyyy/MM/dd with the trip's start and end times.
        assertEquals(tripDays[0].run { "$year/%02d/%02d 08:10-08:22".format(monthValue, dayOfMonth) }, detail.findViewById<TextView>(R.id.titleTv).text)
        // Waits for the cover group before reading the figures and the map.
        waitFor { detail.findViewById<View>(R.id.coverGroup).visibility == View.VISIBLE }
        assertEquals("本次行程$mileage", detail.findViewById<TextView>(R.id.mileageTv).text)
        assertEquals(listOf("91", "1", "1", "1"),
            listOf(R.id.scoreTv, R.id.turnCountTv, R.id.speedupCountTv, R.id.speeddownCountTv).map { detail.findViewById<TextView>(it).text.toString() })
        val map = detail.findViewById<MapView>(R.id.mapView).map
        assertEquals(10, map.polylines.single().points.size)
        assertEquals(5, map.markers.size)
        val events = detail.findViewById<RecyclerView>(R.id.eventRv)
        // Six rows: a plain TextView header at row 0, then five events from trip start to trip
        // end.
        assertEquals(6, events.adapter!!.itemCount)
        assertEquals("行程详情", (events.row(0) as TextView).text)
        assertEquals(listOf("行程开始", "急加速", "急减速", "急转弯", "行程结束"), (1..5).map { events.row(it).text(R.id.eventTypeTv) })
        // The event in row 2 has its action icon hidden.
        assertEquals(View.GONE, events.row(2).findViewById<View>(R.id.tripEventActionIv).visibility)
    }

    /** Without a vehicle there is no calendar. */
    @Test
    fun noVehicleNoCalendar() {
        signUp()
        val calendar = start(TripChooseDateActivity::class.java)
        waitFor { latestToast() == "车辆为空, 怎么回事？" }
        assertTrue(calendar.isFinishing)
    }

    /** The detail's sliding panel starts hidden, and says so. */
    @Test
    fun hiddenPanelIsHiding() {
        val panel = LinearLayout(app).apply { layoutParams = RelativeLayout.LayoutParams(0, 0); addView(View(app).apply { id = R.id.spaceView }) }
        // Builds the panel by hand instead of inflating the detail screen: a LinearLayout with
        // RelativeLayout params and one child with the spaceView id.
        assertTrue(SlideManager(panel, View(app), 100, 400, 400, -100).isHiding())
    }
}
