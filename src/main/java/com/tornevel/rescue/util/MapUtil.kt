/*
 * Turns a latitude/longitude pair into an AMap reverse-geocoded address with a synchronous
 * GeocodeSearch call, searching within a 20-metre radius in AMap coordinates, so callers should
 * run it off the main thread.
 */
package com.tornevel.rescue.util

import android.content.Context
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeAddress
import com.amap.api.services.geocoder.RegeocodeQuery

class MapUtil {

    companion object {
        fun getAddressFromLocate(context: Context, latitude: Double, longitude: Double): RegeocodeAddress {
            val geocoderSearch = GeocodeSearch(context)
            val query = RegeocodeQuery(
                LatLonPoint(latitude, longitude),
                20f, GeocodeSearch.AMAP
            )
            return geocoderSearch.getFromLocation(query)
        }
    }
}
