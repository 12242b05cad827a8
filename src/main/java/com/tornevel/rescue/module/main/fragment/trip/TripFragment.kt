/*
 * Shows the latest trips of the user's default vehicle as a day-grouped list, with a row of date
 * tabs kept in step with the scroll position. On every resume, initTrips awaits getLatestTrips,
 * passes the result to the adapter's refresh, which flags the first trip of each day, and then to
 * refreshTabs, which builds one tab per distinct begin date. Scrolling selects the tab whose text
 * matches the first fully visible row. Selecting a tab smooth-scrolls to that day's first trip.
 * The scroll listener and the tab listener share the tabs list and scrollUtil.lastPosition.
 */
package com.tornevel.rescue.module.main.fragment.trip

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout
import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.RecyclerAdapter
import com.tornevel.rescue.base.BaseFragment
import com.tornevel.rescue.base.asyncUI
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.dateFormat
import com.tornevel.rescue.extension.dateFormatWithoutYear
import com.tornevel.rescue.extension.timeFormat
import com.tornevel.rescue.module.trip.TripChooseDateActivity
import com.tornevel.rescue.module.trip.TripDetailActivity
import com.tornevel.rescue.network.dto.Trip
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.store.UserStore

import kotlinx.android.synthetic.main.fragment_trip.*
import kotlinx.android.synthetic.main.item_trip.view.*
import kotlinx.coroutines.Deferred

import org.jetbrains.anko.startActivity

import timber.log.Timber

class TripFragment : BaseFragment() {

  /**
   * Built on first access, which is initRecyclerView setting it on the RecyclerView.
   */
  private val adapter by lazy {
    object : RecyclerAdapter<TripWrapper>() {
      override fun createView(parent: ViewGroup, viewType: Int): View {
        return LayoutInflater.from(parent.context).inflate(
          R.layout.item_trip,
          parent,
          false
        )
      }

      override fun View.bindView(data: TripWrapper, position: Int) {
        // Only the row at position 0 hides its top connector line.
        topLine.visibility = if (position == 0) View.INVISIBLE else View.VISIBLE
        tripScoreTv.text = data.trip.tripScore.toString()
        tripTurnCountTv.text = data.trip.suddenTurningCount.toString()
        tripSpeedUpCountTv.text = data.trip.suddenAccelerationCount.toString()
        tripSpeedDownCountTv.text = data.trip.suddenBrakeCount.toString()
        tripDateTv.text = data.trip.tripBeginTime.dateFormatWithoutYear()
        tripTimeTv.text =
          "${data.trip.tripBeginTime.timeFormat()} - ${data.trip.tripEndTime.timeFormat()}"
        tripMileTv.text = "${data.trip.mileageKM}km"
        // Only the first trip of a day shows the dot and date. INVISIBLE rather than GONE keeps
        // the space, so later rows of the same day stay aligned.
        if (data.firstOfDate) {
          tripPointIv.visibility = View.VISIBLE
          tripDateTv.visibility = View.VISIBLE
        } else {
          tripPointIv.visibility = View.INVISIBLE
          tripDateTv.visibility = View.INVISIBLE
        }
        setOnClickListener {
          TripDetailActivity.start(
            context,
            data.trip.tripId,
            data.trip.tripBeginTime,
            data.trip.tripEndTime
          )
        }
      }

      /**
       * An empty list shows emptyGroup and hides the calendar button. Trips are flagged in list
       * order, so trips on days A, A, B get firstOfDate values true, false, true.
       */
      fun refresh(data: List<Trip>) {
        if (data.isEmpty()) {
          calendarIv.visibility = View.GONE
          emptyGroup.visibility = View.VISIBLE
        } else {
          calendarIv.visibility = View.VISIBLE
          emptyGroup.visibility = View.GONE
        }

        val dates = mutableListOf<String>()
        val wraps = data
          .map {
            val date = it.tripBeginTime.dateFormatWithoutYear()
            if (dates.contains(date)) { // 同一天的不在左侧显示日期
              TripWrapper(it, false)
            } else {
              dates.add(date)
              TripWrapper(it, true)
            }
          }
          .toMutableList()
        refreshAll(wraps)
      }
    }
  }

  data class TripWrapper(val trip: Trip, val firstOfDate: Boolean)

  val scrollUtil = ScrollUtil()

  val tabs = mutableListOf<TabLayout.Tab>() // 双列表，用于智能tab定位后联动改变tab

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_trip, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    calendarIv.setOnClickListener {
      context?.startActivity<TripChooseDateActivity>()
    }
    initRecyclerView()
  }

  override fun onResume() {
    super.onResume()
    initTrips()
  }

  private fun initRecyclerView() {
    tripRecyclerView.layoutManager = LinearLayoutManager(tripRecyclerView.context)

    tripRecyclerView.adapter = adapter

    tripRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val linLay = recyclerView.layoutManager as LinearLayoutManager
        val position = linLay.findFirstCompletelyVisibleItemPosition()

        // Stops the tab being reselected on every scroll event while the first fully visible row
        // stays the same, or while no row is fully visible (-1, also for an empty list).
        if (position == scrollUtil.lastPosition || position == RecyclerView.NO_POSITION)
          return
        // The position comes from this adapter's own layout manager, so it indexes adapter.data.
        val date = adapter.data[position].trip.tripBeginTime
        // Gives null when no tab text equals the row's date text.
        val tab = tabs.firstOrNull { it.text == date.dateFormatWithoutYear() }
        scrollUtil.lastPosition = position
        // The selectTab call is wrapped in setEnable(false) and setEnable(true) on scrollUtil.
        scrollUtil.setEnable(false)
        tabLayout.selectTab(tab)
        scrollUtil.setEnable(true)
      }
    })
    scrollUtil.setupWithRecyclerView(tripRecyclerView)
  }


  /**
   * Runs on every onResume, so the list and tabs are reloaded each time the fragment comes back
   * into view.
   */
  private fun initTrips() = launchUI {
    val list = getLatestTrips().await()
    adapter.refresh(list.toMutableList())
    refreshTabs(list)
  }

  /**
   * Keeps the first trip of each distinct dateFormat value in list order. The tab row is shown
   * only when trips span two or more such dates.
   */
  private fun refreshTabs(trips: List<Trip>) {
    tabLayout.removeAllTabs()
    tabs.clear()
    val contains = HashSet<String>()
    val distinct = mutableListOf<Trip>()
    for (t in trips) {
      if (contains.add(t.tripBeginTime.dateFormat())) {
        distinct.add(t)
      }
    }
    tabLayout.visibility = if (distinct.size >= 2) View.VISIBLE else View.GONE

    // removeAllTabs keeps the listeners, so the one of the last refresh, with its own trips and
    // distinct lists, is removed before this refresh adds its own.
    tabLayout.clearOnTabSelectedListeners()
    tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
      override fun onTabReselected(tab: TabLayout.Tab?) {
      }

      override fun onTabUnselected(tab: TabLayout.Tab?) {
      }

      override fun onTabSelected(tab: TabLayout.Tab) {
        // Tabs are added in the same order as distinct, so a tab's position indexes distinct. For
        // trips [A1, A2, B1], distinct is [A1, B1], and tab 1 scrolls to indexOf(B1) = 2.
        if (tab.position < distinct.size) {
          val index = trips.indexOf(distinct[tab.position])
          scrollUtil.smoothMoveToPosition(index)
        }
      }

    })

    // Each tab is also kept in tabs, so the scroll listener can find it by its text.
    for (t in distinct) {
      val tab = tabLayout.newTab().setText(t.tripBeginTime.dateFormatWithoutYear())
      tabLayout.addTab(tab)
      tabs.add(tab)
    }
  }

  private fun getLatestTrips(): Deferred<List<Trip>> = asyncUI {
    // With no default vehicle, an empty list is returned, and refresh then shows the empty state.
    val vehicleId = UserStore.loadBinding().defaultVehicle?.vehicleId
    if (vehicleId == null) {
      Timber.i("没有车辆，无法获取最近行程")
      return@asyncUI arrayListOf<Trip>()
    }
    val result = RescueService.getLatestTripList(vehicleId).await()
    // On success the trip data is the result. On unauthorized the user is signed out before the
    // exception is thrown. Any other failure is logged and thrown with the service's message.
    when {
      result.success -> result.data
      result.unauthorized -> {
        App.signout()
        throw Exception(result.message)
      }
      else -> {
        Timber.i(result.message)
        throw Exception(result.message)
      }
    }
  }

}
