/*
 * Holds one sampled position with speed and heading, read from JSON by Gson.
 */
package com.tornevel.rescue.network.dto

import com.google.gson.annotations.SerializedName
import com.tornevel.rescue.util.CoordinateUtils
import com.tornevel.rescue.util.LonLat

data class Track(
    val altitude: Double,
    val direction: Int,
    val lat: Double,
    val lng: Double,
    val speed: Int,
    @SerializedName("sample_time")
    val sampleTime: String
) {
    fun wgs84ToGcj02(): Track{
        // LonLat takes longitude first; copy returns a new Track with only lat and lng replaced.
        val gcj = CoordinateUtils.Wgs84ToGcj02(LonLat(lng, lat))
        return copy(lat = gcj.lat, lng = gcj.lon)
    }
}
