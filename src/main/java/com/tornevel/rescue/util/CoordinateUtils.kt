/*
 * Moves a longitude/latitude pair by offsets computed from its distance to 105°E, 35°N with
 * polynomial and sine terms, but only inside a fixed box of longitudes and latitudes.
 */
package com.tornevel.rescue.util

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A point as longitude, then latitude, in degrees.
 */
data class LonLat(val lon: Double, val lat: Double)

/**
 * Converts GPS (WGS-84) coordinates to the GCJ-02 coordinates Chinese maps draw with.
 */
object CoordinateUtils {
    private const val A = 6378245.0
    private const val EE = 0.00669342162296594323

    /**
     * Points outside China are not shifted.
     */
    fun Wgs84ToGcj02(point: LonLat): LonLat {
        // Outside the box the same object comes back: lon 2.35, lat 48.85 returns at once because
        // 2.35 < 72.004.
        if (point.lon < 72.004 || point.lon > 137.8347 || point.lat < 0.8293 || point.lat > 55.8271) {
            return point
        }
        // Offsets from the fixed centre feed both transforms, e.g. lon 116.4, lat 39.9 gives x =
        // 11.4, y = 4.9.
        val x = point.lon - 105.0
        val y = point.lat - 35.0
        val radLat = point.lat / 180.0 * PI
        val magic = 1 - EE * sin(radLat) * sin(radLat)
        val sqrtMagic = sqrt(magic)
        // The transforms' results become degree offsets by dividing by a length built from A, EE
        // and the latitude's sine, times PI/180; the longitude one is also divided by cos(radLat).
        val dLat = transformLat(x, y) * 180.0 / ((A * (1 - EE)) / (magic * sqrtMagic) * PI)
        val dLon = transformLon(x, y) * 180.0 / (A / sqrtMagic * cos(radLat) * PI)
        return LonLat(point.lon + dLon, point.lat + dLat)
    }

    private fun transformLat(x: Double, y: Double): Double {
        var ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
        ret += (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0
        return ret
    }

    private fun transformLon(x: Double, y: Double): Double {
        var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
        ret += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        return ret
    }
}
