// Stand-in for AMap search's com.amap.api.services.geocoder.RegeocodeAddress: the address found.
package com.amap.api.services.geocoder

class RegeocodeAddress(val formatAddress: String)
