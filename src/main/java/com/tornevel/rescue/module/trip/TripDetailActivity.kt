/*
 * Shows one trip: a title with its date and time range, an AMap view with the route line and event
 * markers, a sliding card with the score and the counts of turns, speed-ups and slow-downs, and a
 * list of events. onCreate builds the views and the card heights, sets up the map, then fetches
 * the trip in a coroutine. That coroutine fills the stats, the list, the route line and the
 * markers in that order. Order matters: insertPoints clears the map before the markers go on, and
 * it reads slideManager's stickHeight, which initCoverGroup sets earlier. Each lifecycle callback
 * passes on to mapView.
 */
package com.tornevel.rescue.module.trip

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.PolylineOptions
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.RecyclerAdapter
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.dateFormat
import com.tornevel.rescue.extension.singleClick
import com.tornevel.rescue.extension.takeEventFromDateTime
import com.tornevel.rescue.extension.timeFormat
import com.tornevel.rescue.module.louie.LouieTransparentActivity
import com.tornevel.rescue.module.louie.video.local.LocalVideoPlayActivity
import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.dto.TripDetail
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.network.successOr
import com.tornevel.rescue.store.LouieFileStore
import com.tornevel.rescue.store.UserStore

import kotlinx.android.synthetic.main.activity_trip_detail.*
import kotlinx.coroutines.Job

import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity

import timber.log.Timber

class TripDetailActivity : BaseActivity() {

    /**
     * These extra keys must match the ones start() writes, and getStringExtra gives null if the
     * activity is launched without them.
     */
    private val tripId by lazy { intent.getStringExtra("trip") }
    private val startTime by lazy { intent.getStringExtra("start") }
    private val endTime by lazy { intent.getStringExtra("end") }

    companion object {
        /**
         * With a null context nothing is launched.
         */
        fun start(context: Context?, tripId: String, startTime: String, endTime: String) {
            if (context != null) {
                context.startActivity<TripDetailActivity>(
                    "trip" to tripId,
                    "start" to startTime,
                    "end" to endTime
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarDark()
        setContentView(R.layout.activity_trip_detail)
        initView()
        initMap(savedInstanceState)
        // This must run after initView, because insertPoints uses slideManager.stickHeight for its
        // bottom padding and falls back to dip(50) when slideManager is null.
        getTripDetail()
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
        // Rebinding the event rows runs the LouieFileStore check again, so a row's play or
        // download icon can change after coming back from the download or playback screen.
        eventRv?.adapter?.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }

    override fun onDestroy() {
        // The map view is torn down before super.onDestroy, which is the reverse of the order used
        // in onCreate.
        mapView?.onDestroy()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView?.onSaveInstanceState(outState)
    }

    private fun initMap(savedInstanceState: Bundle?) {
        // The MapView needs onCreate with the saved state before its map is touched below.
        mapView?.onCreate(savedInstanceState)
        mapView?.map?.apply {
            uiSettings?.apply {
                isZoomControlsEnabled = false
                isRotateGesturesEnabled = false
                isTiltGesturesEnabled = false
            }
        }
    }

    private fun initView() {
        titleTv.text = "${startTime.dateFormat()} ${startTime.timeFormat()}-${endTime.timeFormat()}"
        backIv.setOnClickListener { finish() }
        initCoverGroup()
    }

    private fun initCoverGroup() {
        val params = headView.layoutParams as LinearLayout.LayoutParams
        val rect = Rect()
        // rect.bottom, the bottom edge of the visible frame, stands in for the usable window
        // height.
        window.decorView.getWindowVisibleDisplayFrame(rect)
        val windowHeight = rect.bottom
        val statusBarHeight = resources.getDimensionPixelOffset(R.dimen.statusbar_height)
        val titleGroupHeight = titleGroup.layoutParams.height

        // For example, a window of 2000 px, a status bar of 60 and a title bar of 120 give 1820;
        // with a topMargin of 1200 the card moves 620, and with a card height of 300, a bottom
        // margin of 20 and a spacer of 40, stickHeight is 1200+300+20+40 = 1560.
        val bigExpandHeight = windowHeight - statusBarHeight - titleGroupHeight
        val animateDistance = bigExpandHeight - params.topMargin
        val cardHeight = params.topMargin.plus(params.height).plus(params.bottomMargin)
        val stickHeight = cardHeight.plus(spaceView.layoutParams.height)

        val newParams = eventsView.layoutParams as LinearLayout.LayoutParams
        // The events area is made as tall as everything below the title bar.
        newParams.height = bigExpandHeight
        eventsView.layoutParams = newParams

        // contentHeight and totalHeight both get the same distance, and minMargin is the negative
        // of stickHeight.
        slideManager = SlideManager(
            contentView = coverGroup,
            centerBg = centerBg,
            stickHeight = stickHeight,
            contentHeight = animateDistance,
            totalHeight = animateDistance,
            minMargin = -stickHeight
        )
    }

    private fun insertTrip(tripDetail: TripDetail) {
        mileageTv.text = "本次行程${tripDetail.mileageKM}km"
        scoreTv.text = tripDetail.tripScore
        turnCountTv.text = tripDetail.tripData.turnCount.toString()
        speedupCountTv.text = tripDetail.tripData.speedupCount.toString()
        speeddownCountTv.text = tripDetail.tripData.speeddownCount.toString()
        turnCountBar.setColors(Color.parseColor("#FE7457"), Color.parseColor("#FF9B67"))
        speedupCountBar.setColors(Color.parseColor("#F9A52B"), Color.parseColor("#FFE380"))
        speeddownCountBar.setColors(Color.parseColor("#7C5DE4"), Color.parseColor("#B79FFF"))

        // Bars are scaled against the largest of the three counts. For counts 4, 2 and 0 the max
        // is 4, giving 1.0, 0.5 and 0.0. A max of 0 would divide to NaN, so every bar is set to 0
        // instead.
        val max = listOf(
            tripDetail.tripData.turnCount, tripDetail.tripData.speedupCount, tripDetail.tripData.speeddownCount
        ).max()
        if (max == null || max == 0) {
            turnCountBar.setPercent(0f)
            speedupCountBar.setPercent(0f)
            speeddownCountBar.setPercent(0f)
        } else {
            turnCountBar.setPercent(tripDetail.tripData.turnCount / max.toFloat())
            speedupCountBar.setPercent(tripDetail.tripData.speedupCount / max.toFloat())
            speeddownCountBar.setPercent(tripDetail.tripData.speeddownCount / max.toFloat())
        }
    }

    /**
     * This is null until initCoverGroup runs.
     */
    private var slideManager: SlideManager? = null
    private fun getTripDetail(): Job {
        return launchUI {
            val tripDetail =
                RescueService.getTripDetail(tripId).await()
                    .successOr(FailAttitude.LOG)
            // insertPoints calls map.clear(), so insertEventsToMap has to come after it or its
            // markers would be wiped.
            insertTrip(tripDetail)
            insertEvents(tripDetail.events)
            insertPoints(tripDetail.points)
            insertEventsToMap(tripDetail.events)
            // The card only appears once trip data has filled it.
            coverGroup.visibility = View.VISIBLE
        }
    }

    /**
     * This is read once, when the activity is constructed, and is not refreshed on resume.
     */
    internal val supportVideo = UserStore.loadSupportVideo()

    private fun insertEvents(events: List<TripDetail.TripEvent>?) {
        // A null or empty list leaves eventRv with no adapter at all, so even the header row is
        // not shown.
        if (events.isNullOrEmpty()) return
        eventRv.layoutManager = LinearLayoutManager(eventRv.context)
        val adapter = object : RecyclerAdapter<TripDetail.TripEvent?>() {
            override fun createView(parent: ViewGroup, viewType: Int): View {
                // View type 0 is the bold header built in code. Every other type inflates the
                // event row layout.
                return if (viewType == 0) {
                    TextView(eventRv.context).apply {
                        typeface = Typeface.DEFAULT_BOLD
                        text = "行程详情"
                        textSize = 18f
                        setTextColor(resources.getColor(R.color.text_black))
                    }.also {
                        it.setPadding(
                            it.context.dip(18), it.context.dip(18), it.context.dip(18), it.context.dip(18)
                        )
                    }
                } else LayoutInflater.from(eventRv.context).inflate(R.layout.item_trip_event, parent, false)
            }

            override fun View.bindView(data: TripDetail.TripEvent?, pos: Int) {
                if (data == null) return
                findViewById<TextView>(R.id.eventTypeTv).text = data.typeStr
                findViewById<TextView>(R.id.timeTv).text = data.triggeredTime.timeFormat()
                findViewById<TextView>(R.id.addressTv).text = data.address
                findViewById<ImageView>(R.id.typeIv).setImageResource(data.typeSrc)
                // Position 1 is the first real event, because position 0 holds the header, so the
                // top connector line is hidden there and the bottom line is hidden on the last
                // row.
                findViewById<View>(R.id.topLine).visibility = if (pos == 1) View.INVISIBLE else View.VISIBLE
                findViewById<View>(R.id.bottomLine).visibility =
                    if (pos == itemCount - 1) View.INVISIBLE else View.VISIBLE
                // The action icon only shows when video is supported and notStartOrEnd is true.
                if (!supportVideo || !data.notStartOrEnd) {
                    findViewById<ImageView>(R.id.tripEventActionIv).visibility = View.GONE
                } else {
                    findViewById<ImageView>(R.id.tripEventActionIv).visibility = View.VISIBLE
                    Timber.i("data.triggeredTime=${data.triggeredTime}")
                    // If a local file exists for this event time, the icon plays it in
                    // LocalVideoPlayActivity; otherwise it shows a download icon that opens
                    // LouieTransparentActivity for the same event.
                    if (LouieFileStore.containsEvent(data.triggeredTime.takeEventFromDateTime())) {
                        findViewById<ImageView>(R.id.tripEventActionIv)
                            .setImageResource(R.drawable.louie_trip_event_play)
                        findViewById<ImageView>(R.id.tripEventActionIv).singleClick {
                            LocalVideoPlayActivity.startForEvent(
                                context,
                                data.triggeredTime.takeEventFromDateTime()
                            )
                        }
                    } else {
                        findViewById<ImageView>(R.id.tripEventActionIv)
                            .setImageResource(R.drawable.louie_trip_event_download)
                        findViewById<ImageView>(R.id.tripEventActionIv).singleClick {
                            LouieTransparentActivity.startForEvent(
                                context,
                                data.triggeredTime.takeEventFromDateTime()
                            )
                        }
                    }
                }
            }

            override fun getItemViewType(position: Int): Int {
                // Only the leading placeholder is null, so it alone gets type 0.
                return if (data[position] == null) 0 else 1
            }
        }

        // The leading null item is rendered as the header row
        adapter.refreshAll(mutableListOf<TripDetail.TripEvent?>().apply {
            add(null)
            addAll(events)
        })
        eventRv.adapter = adapter
    }

    private fun insertEventsToMap(events: List<TripDetail.TripEvent>?) {
        if (events.isNullOrEmpty()) return
        val map = mapView.map
        // Events with no gps are dropped. Each point is converted from WGS-84 to GCJ-02, the
        // coordinate system AMap draws in.
        events.mapNotNull { event ->
            event.gps?.wgs84ToGcj02()?.let { LatLng(it.lat, it.lng) to event.markerSrc }
        }
            .forEach {
                // An event with a null markerSrc gets no marker.
                it.second?.apply {
                    val markerOptions = MarkerOptions().position(it.first)
                    // The 0.5/0.5 anchor puts the centre of the icon on the event's point rather
                    // than its bottom edge.
                    map.addMarker(markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, this)))
                        .anchor(0.5f, 0.5f))
                }
            }
    }

    private fun insertPoints(points: List<TripDetail.TripLocation>?) {
        // A null or empty points list returns before clear(), so the map and camera stay as they
        // were.
        val latlngs = points?.map { it.wgs84ToGcj02() }?.map { LatLng(it.lat, it.lng) }
        if (latlngs.isNullOrEmpty()) return
        val polylineOptions =
            PolylineOptions().addAll(latlngs).width(13f).color(Color.argb(255, 64, 229, 139)).useGradient(true)
        val map = mapView.map
        map.clear()
        map.addPolyline(polylineOptions)
        // The bounds take in every route point, so the camera framing covers the whole route.
        val latLngBounds = LatLngBounds.builder()
        latlngs.forEach { latLngBounds.include(it) }
        val animation = CameraUpdateFactory
            .newLatLngBoundsRect(
                latLngBounds.build(), dip(30), dip(30), dip(50), slideManager?.stickHeight ?: dip(50)
            )
        map.moveCamera(animation)
    }
}
