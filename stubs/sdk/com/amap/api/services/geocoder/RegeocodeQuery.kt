// Stand-in for AMap search's com.amap.api.services.geocoder.RegeocodeQuery: a reverse-geocoding
// request for a point, a search radius in metres and the coordinate system of the point.
package com.amap.api.services.geocoder

import com.amap.api.services.core.LatLonPoint

class RegeocodeQuery(val point: LatLonPoint, val radius: Float, val latLonType: String)
