/*
 * Shows one vehicle's trips for a single day. onCreate checks the default vehicle from UserStore,
 * sets the title and list, then getTrips fetches that day's trips from RescueService in a
 * coroutine and replaces the adapter contents. Tapping a row opens TripDetailActivity with that
 * trip's id and time range. Callers must pass a LocalDate extra under KEY_DATE.
 */
package com.tornevel.rescue.module.trip

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.RecyclerAdapter
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.timeFormat
import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.toResult
import com.tornevel.rescue.network.dto.Trip
import com.tornevel.rescue.network.dto.Vehicle
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.store.UserStore

import kotlinx.android.synthetic.main.activity_trips_of_date.*
import kotlinx.android.synthetic.main.item_trip_of_date.view.*

import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

class TripsOfDateActivity : BaseActivity() {

    companion object {
        const val KEY_DATE = "date"
    }

    /**
     * Read on first use, which is the title in initView; a missing extra or one of another type
     * makes the cast throw there.
     */
    private val date by lazy {
        intent.getSerializableExtra(KEY_DATE) as LocalDate
    }
    /**
     * Read once when the activity is constructed, so later changes to the stored binding are not
     * seen by this screen.
     */
    val vehicle: Vehicle? = UserStore.loadBinding().defaultVehicle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStatusBarDark()

        // Closing before setContentView leaves nothing to request; getTrips depends on this early
        // return for its vehicle!!.
        if (vehicle == null) {
            App.toast("车辆为空, 怎么回事？")
            finish()
            return
        }
        setContentView(R.layout.activity_trips_of_date)
        initView()
        getTrips()
    }


    private fun initView() {
        titleTv.text = toTitleString(date)
        backIv.setOnClickListener { finish() }
        initRecyclerView()
    }

    private fun initRecyclerView() {
        tripRv.layoutManager = LinearLayoutManager(tripRv.context)
        tripRv.adapter = object : RecyclerAdapter<Trip>() {
            override fun createView(parent: ViewGroup, viewType: Int): View {
                return LayoutInflater.from(tripRv.context).inflate(R.layout.item_trip_of_date, parent, false)
            }

            // The row view is the receiver, so the synthetic ids resolve inside that row;
            // rebinding replaces the click listener, so a recycled row opens the trip it currently
            // shows.
            override fun View.bindView(data: Trip, position: Int) {
                tripScoreTv.text = "${data.tripScore}"
                tripTurnCountTv.text = "${data.suddenTurningCount}"
                tripSpeedUpCountTv.text = "${data.suddenAccelerationCount}"
                tripSpeedDownCountTv.text = "${data.suddenBrakeCount}"
                tripTimeTv.text = "${data.tripBeginTime.timeFormat()} - ${data.tripEndTime.timeFormat()}"
                tripMileTv.text = "${data.mileageKM}km"
                setOnClickListener {
                    TripDetailActivity.start(context, data.tripId, data.tripBeginTime, data.tripEndTime)
                }
            }
        }
    }

    private fun getTrips() = launchUI {
        val result = RescueService.getTripsOfDate(vehicle!!.vehicleId, date.toRequestString()).await()
        // A failed result is shown as a toast by toResult; the non-null assertion then ends the
        // coroutine before the list is touched.
        val list = result.toResult(FailAttitude.TOAST)!!
        (tripRv.adapter as RecyclerAdapter<Trip>).refreshAll(list.toMutableList())
    }

    /**
     * The title uses a localized year-month-day pattern for display.
     */
    private fun toTitleString(date: LocalDate) = date.format(DateTimeFormatter.ofPattern("yyyy年MM月dd日"))
    /**
     * The request uses the numeric yyyy-MM-dd form expected by getTripsOfDate.
     */
    private fun LocalDate.toRequestString(): String = format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
}
