/*
 * Gson-mapped payload pairing a vehicle's fence record with its latest GPS sample, either of which
 * may be absent and arrive as null. Each nested type exposes a lonLat that feeds its raw longitude
 * and latitude through CoordinateUtils.Wgs84ToGcj02, recomputed on every read rather than stored.
 */
package com.tornevel.rescue.network.dto

import com.google.gson.annotations.SerializedName
import com.tornevel.rescue.util.CoordinateUtils
import com.tornevel.rescue.util.LonLat

data class FenceInfo(
    @SerializedName("fence")
    val fence: Fence?,
    @SerializedName("now_gps")
    val nowGps: NowGps?
) {
    data class Fence(
        @SerializedName("create_time")
        val createTime: String,
        @SerializedName("id")
        val id: String,
        @SerializedName("out_lat")
        val outLat: Double?,
        @SerializedName("out_lng")
        val outLng: Double?,
        @SerializedName("out_time")
        val outTime: String,
        @SerializedName("point_lat")
        val pointLat: Double,
        @SerializedName("point_lng")
        val pointLng: Double,
        @SerializedName("radius")
        val radius: Int,
        @SerializedName("status")
        val status: Int,
        @SerializedName("update_time")
        val updateTime: String,
        @SerializedName("vehicle_id")
        val vehicleId: String
    ) {
        /**
         * True only when status is exactly 2; every other status value, known or not, reads as not
         * out.
         */
        val out: Boolean get() = status == 2

        /**
         * LonLat takes longitude first, so the JSON lat/lng pair is swapped here; a new conversion
         * runs on each access.
         */
        val lonLat: LonLat get() = CoordinateUtils.Wgs84ToGcj02(LonLat(pointLng, pointLat))
    }

    data class NowGps(
        @SerializedName("plate_num")
        val plateNum: String,
        @SerializedName("raw_gps")
        val rawGps: RawGps,
        @SerializedName("vehicle_id")
        val vehicleId: String
    ) {
        data class RawGps(
            @SerializedName("altitude")
            val altitude: Int,
            @SerializedName("direction")
            val direction: Double,
            @SerializedName("lat")
            val lat: Double,
            @SerializedName("lng")
            val lng: Double,
            @SerializedName("sample_time")
            val sampleTime: String,
            @SerializedName("speed")
            val speed: Int
        ) {
            /**
             * Same longitude-first conversion as Fence.lonLat, applied to the raw sample point.
             */
            val lonLat: LonLat get() = CoordinateUtils.Wgs84ToGcj02(LonLat(lng, lat))
        }
    }
}
