/*
 * Holds a trip's detail as parsed by Gson: driving events, sampled GPS points, counts of sudden
 * maneuvers, a score string and an integer mileage. Each event turns its numeric type code into a
 * list icon and an optional map marker. Each point can be converted from WGS-84 to GCJ-02
 * coordinates, which yields a new copy. Mileage is shown by dividing it by 1000.
 */
package com.tornevel.rescue.network.dto

import com.google.gson.annotations.SerializedName
import com.tornevel.rescue.R
import com.tornevel.rescue.util.CoordinateUtils
import com.tornevel.rescue.util.LonLat

//行程详情
data class TripDetail(
    @SerializedName("driving_resps") val events: List<TripEvent>?,
    @SerializedName("points_detail") val points: List<TripLocation>?,
    @SerializedName("trip_data") val tripData: TripData,
    @SerializedName("trip_score") val tripScore: String,
    val mileage: Int
){

    data class TripEvent(
        @SerializedName("event_id") val eventId: String,
        @SerializedName("type_str") val typeStr: String,
        @SerializedName("triggered_at") val triggeredTime: String,
        val address: String,
        val type: Int,
        val gps: TripLocation?
    ) {
        /**
         * Codes 101 and 102 share the same start icon, and any unlisted code, such as 3, falls
         * back to the launcher icon.
         */
        val typeSrc: Int get() {
            return when (type) {
                1 -> R.drawable.trip_event_crash
                2 -> R.drawable.trip_event_speedup
                4 -> R.drawable.trip_event_speeddown
                8 -> R.drawable.trip_event_turn
                101 -> R.drawable.trip_event_start
                102 -> R.drawable.trip_event_start
                else -> R.mipmap.ic_launcher
            }
        }

        /**
         * Type 1 and any unlisted code return null, so callers must handle a missing marker.
         */
        val markerSrc: Int? get() {
            return when (type) {
                2 -> R.drawable.marker_yellow
                4 -> R.drawable.marker_purple
                8 -> R.drawable.marker_red
                101 -> R.drawable.marker_start
                102 -> R.drawable.marker_end
                else -> null
            }
        }


        val notStartOrEnd: Boolean
            get() = type != 101 && type != 102
    }

    data class TripLocation(
        val lat: Double,
        val lng: Double,
        val altitude: Double,
        val speed: Double,
        val direction: Double,
        @SerializedName("sample_time") val sampleTime: String
    ){
        /**
         * CoordinateUtils takes longitude first, and the result's lon and lat are written back to
         * lng and lat. Altitude, speed, direction and time carry over unchanged.
         */
        fun wgs84ToGcj02(): TripLocation {
            val point = CoordinateUtils.Wgs84ToGcj02(LonLat(lng, lat))
            return this.copy(lat = point.lat, lng = point.lon)
        }
    }

    data class TripData(
        @SerializedName("sudden_acceleration_count") val speedupCount: Int,
        @SerializedName("sudden_brake_count") val speeddownCount: Int,
        @SerializedName("sudden_turning_count") val turnCount: Int
    )

    /**
     * For example, a mileage of 12345 gives "12.3". The default locale is used, so the decimal
     * separator may be a comma.
     */
    val mileageKM: String get() {
        return String.format("%.1f", mileage / 1000f)
    }
}
