/*
 * Shows the latest trip on a home-screen card. The nested invoke turns a HomeInfo.TripDetail into
 * a TripWrapper, or null when the trip is illegal. insertData then fills the card's times,
 * duration, speed bar image and geocoded address, draws the track on the map and opens
 * TripDetailActivity on tap. The constructor hides the detail views through switchVisible(false);
 * a non-null trip shows them again, while a null trip hides the whole card. The map is cleared
 * before each drawing, so repeated insertData calls replace the overlays instead of stacking them.
 */
package com.tornevel.rescue.module.main.fragment.home.manager

import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.PolylineOptions
import com.tornevel.rescue.R
import com.tornevel.rescue.base.TaskBinder
import com.tornevel.rescue.base.asyncIO
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.dateFormat
import com.tornevel.rescue.extension.loadUrl
import com.tornevel.rescue.extension.timeFormat
import com.tornevel.rescue.module.trip.TripDetailActivity
import com.tornevel.rescue.network.dto.Track
import com.tornevel.rescue.network.rescue.HomeInfo
import com.tornevel.rescue.util.MapUtil

import java.text.SimpleDateFormat

import org.jetbrains.anko.dip

class LatestTripManager(
    val taskBinder: TaskBinder,
    val mapCardView: CardView
) {

    data class TripWrapper(
        val pending: Boolean?,
        val startTime: String,
        val endTime: String,
        val lastTrack: Track,
        val tracks: List<Track>,
        val speedBarUrl: String,
        val tripId: String
    ) {
        companion object {
            /**
             * Apart from the illegal case, every field is asserted non-null with !!, so a missing
             * begin or end time, track list, speed bar URL or trip id throws. An empty track list
             * makes last() throw NoSuchElementException.
             */
            operator fun invoke(tripDetail: HomeInfo.TripDetail): TripWrapper? {
                if (tripDetail.illegal) return null
                return TripWrapper(
                    tripDetail.pending,
                    tripDetail.tripBeginTime!!,
                    tripDetail.tripEndTime!!,
                    tripDetail.tracks!!.last(),
                    tripDetail.tracks,
                    tripDetail.speedBarUrl!!,
                    tripDetail.tripId!!
                )
            }
        }

        /**
         * Strips "T" and "Z" so ISO-like strings fit the pattern, and parses both in the default
         * zone, so the offset cancels out. Integer division truncates to whole minutes: 10:00:00
         * to 10:47:59 is 2879 s, giving 47. Unparseable input throws ParseException.
         */
        fun getDuration(): Long {
            val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val startDate = dateFormatter.parse(startTime.replace("T", " ").replace("Z", ""))
            val endDate = dateFormatter.parse(endTime.replace("T", " ").replace("Z", ""))
            return ((endDate.time - startDate.time) / 60000)
        }
    }

    /**
     * Only the detail views are hidden here; the card itself stays visible until insertData
     * decides.
     */
    init {
        switchVisible(false)
    }

    /**
     * A null trip hides the whole card but leaves its detail views in whatever state they had.
     */
    fun insertData(trip: TripWrapper?) {
        if (trip == null) {
            mapCardView.visibility = View.GONE
        } else {
            mapCardView.visibility = View.VISIBLE
            switchVisible(true)

            mapCardView.apply {
                findViewById<TextView>(R.id.tripDateTv).text = trip.endTime.dateFormat()
                findViewById<TextView>(R.id.tripStartTimeTv).text = trip.startTime.timeFormat()
                findViewById<TextView>(R.id.tripEndTimeTv).text = trip.endTime.timeFormat()
                findViewById<TextView>(R.id.tripDurationTv).text = trip.getDuration().toString() + "分钟"
                findViewById<ImageView>(R.id.barIv).loadUrl(trip.speedBarUrl)
                bindLocationTextView(
                    findViewById<TextView>(R.id.tripAddressTv),
                    trip.lastTrack.lat,
                    trip.lastTrack.lng
                )
                insertTrackToMap(trip)
                // Replaces any earlier listener, so a tap always opens the trip passed most
                // recently.
                setOnClickListener {
                    TripDetailActivity.start(
                        mapCardView.context,
                        trip.tripId,
                        trip.startTime,
                        trip.endTime
                    )
                }
            }

        }
    }

    /**
     * Shows a placeholder right away, then runs the reverse geocode on the IO dispatcher of
     * taskBinder. It resumes on the UI to set formatAddress, so the text view is only touched from
     * the UI side.
     */
    private fun bindLocationTextView(
        textView: TextView,
        latitude: Double,
        longitude: Double
    ) = taskBinder.launchUI {
        textView.text = "获取地址中.."
        val address = taskBinder.asyncIO {
            MapUtil.getAddressFromLocate(textView.context, latitude, longitude)
        }.await()

        textView.text = address.formatAddress
    }

    private fun insertTrackToMap(trip: TripWrapper) {
        // Removes the previous polyline and both markers before the new trip is drawn.
        mapCardView.findViewById<MapView>(R.id.mapView).map.clear()
        // Tracks are recorded in WGS-84; the map expects GCJ-02
        val tracks = trip.tracks.map { it.wgs84ToGcj02() }
        val latLngs = tracks.map { LatLng(it.lat, it.lng) }
        val polylineOptions = PolylineOptions()
            .addAll(latLngs)
            .width(13f)
            .color(Color.argb(255, 64, 229, 139))
            .useGradient(true)

        mapCardView.findViewById<MapView>(R.id.mapView).map.apply {
            addPolyline(polylineOptions)
            // The start marker sits on the first point and the end marker on the last, each
            // anchored at its icon's centre. With a single point the two overlap.
            addMarker(
                MarkerOptions()
                    .position(latLngs.first())
                    .icon(
                        BitmapDescriptorFactory.fromBitmap(
                            BitmapFactory.decodeResource(
                                mapCardView.resources,
                                R.drawable.marker_start
                            )
                        )
                    )
                    .anchor(0.5f, 0.5f)
            )
            addMarker(
                MarkerOptions()
                    .position(latLngs.last())
                    .icon(
                        BitmapDescriptorFactory.fromBitmap(
                            BitmapFactory.decodeResource(
                                mapCardView.resources,
                                R.drawable.marker_end
                            )
                        )
                    )
                    .anchor(0.5f, 0.5f)
            )
        }

        zoomMapToAdjustTrack(latLngs)
    }

    private fun zoomMapToAdjustTrack(points: List<LatLng>) {
        // The bounds grow to enclose every track point, so the whole route fits in view.
        val bounds = LatLngBounds.builder()
            .apply {
                points.forEach { p ->
                    include(p)
                }
            }.build()
        // The padding is given in dp and converted to pixels: 30 dp on the first two sides and 50
        // dp on the other two.
        mapCardView.findViewById<MapView>(R.id.mapView).map.moveCamera(
            CameraUpdateFactory.newLatLngBoundsRect(
                bounds, mapCardView.context.dip(30), mapCardView.context.dip(30),
                mapCardView.context.dip(50), mapCardView.context.dip(50)
            )
        )
    }

    /**
     * Toggles the seven detail views together; the map view and the card itself are not affected.
     */
    private fun switchVisible(visible: Boolean) {
        mapCardView.apply {
            findViewById<TextView>(R.id.tripDateTv).visibility = if (visible) View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.tripDurationTv).visibility = if (visible) View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.tripStartTimeTv).visibility = if (visible) View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.tripEndTimeTv).visibility = if (visible) View.VISIBLE else View.GONE
            findViewById<ImageView>(R.id.barIv).visibility = if (visible) View.VISIBLE else View.GONE
            findViewById<ImageView>(R.id.tripFlagIv).visibility = if (visible) View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.tripAddressTv).visibility = if (visible) View.VISIBLE else View.GONE
        }
    }
}
