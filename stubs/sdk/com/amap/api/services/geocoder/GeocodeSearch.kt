// Stand-in for AMap search's com.amap.api.services.geocoder.GeocodeSearch. AMap's web service is not
// reachable here, so reverse geocoding answers an address text computed from the point itself,
// e.g. "北纬30.12345 东经120.12345".
package com.amap.api.services.geocoder

import android.content.Context
import java.util.Locale
import kotlin.math.abs

class GeocodeSearch(context: Context) {

    companion object {
        /** Coordinates in AMap's own system (GCJ-02). */
        const val AMAP = "amap"
    }

    /** Blocking reverse geocode; throws IllegalArgumentException for a point off the globe. */
    fun getFromLocation(query: RegeocodeQuery): RegeocodeAddress {
        // Radius and coordinate type are ignored here; AMap searches within the radius.
        val lat = query.point.latitude
        val lon = query.point.longitude
        require(lat in -90.0..90.0 && lon in -180.0..180.0) { "invalid point $lat,$lon" }
        val latText = (if (lat < 0) "南纬" else "北纬") + String.format(Locale.ROOT, "%.5f", abs(lat))
        val lonText = (if (lon < 0) "西经" else "东经") + String.format(Locale.ROOT, "%.5f", abs(lon))
        return RegeocodeAddress("$latText $lonText")
    }
}
