// Stand-in for AMap search's com.amap.api.services.core.LatLonPoint: a point in degrees.
package com.amap.api.services.core

class LatLonPoint(val latitude: Double, val longitude: Double)
