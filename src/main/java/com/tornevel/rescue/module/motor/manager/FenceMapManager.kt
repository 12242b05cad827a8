/*
 * Keeps the latest vehicle position, fence centre, radius, range visibility and out-of-fence flag,
 * and redraws the whole AMap overlay from them on every change. Each update method stores its
 * value and then calls the shared redraw. The calls can therefore come in any order, and a value
 * that is still missing just leaves its part undrawn.
 */
package com.tornevel.rescue.module.motor.manager

import android.graphics.BitmapFactory
import android.graphics.Color

import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.tornevel.rescue.R
import com.tornevel.rescue.util.LonLat

class FenceMapManager(val mapView: MapView) {
  private var motorCenter: LonLat? = null
  private var fenceCenter: LonLat? = null
  private var fenceRadius: Double? = null
  private var showRange: Boolean = true
  private var fenceOut = false

  private fun updateViews() {
    val map = mapView.map
    if (map != null) {
      // Clearing first stops circles and markers from earlier redraws piling up.
      map.clear()
      // Alpha 77 of 255 is roughly 30% opacity, used for both fill and stroke.
      val color = if (fenceOut)
        Color.argb(77, 255, 76, 76)
      else
        Color.argb(77, 124, 232, 117)
      // The circle needs both centre and radius. If either is null, or showRange is false, no
      // fence is drawn.
      fenceCenter?.let { c ->
        fenceRadius?.let { r ->
          if (showRange) {
            map.addCircle(
              CircleOptions().center(LatLng(c.lat, c.lon)).radius(r)
                .fillColor(color).strokeColor(color)
            )
          }
        }
      }
      motorCenter?.let { c ->
        map.setMyLocationEnabled(false)
        map.addMarker(
          MarkerOptions().position(LatLng(c.lat, c.lon)).icon(
            BitmapDescriptorFactory.fromBitmap(
              BitmapFactory.decodeResource(mapView.resources, R.drawable.icon_motor_on_map)
            )
          ).anchor(0.5f, 0.5f)
        )
        map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(LatLng(c.lat, c.lon), 17f, 30f, 0f)))
      } ?: run {
        val locationStyle = MyLocationStyle()
        locationStyle.interval(2000)
        map.setMyLocationStyle(locationStyle)
        map.setMyLocationEnabled(true)
      }
    }
  }

  fun updateMotorCenter(center: LonLat?) {
    motorCenter = center
    updateViews()
  }


  fun updateFenceCenter(center: LonLat?) {
    fenceCenter = center
    updateViews()
  }

  fun updateRadius(radius: Double?) {
    fenceRadius = radius
    updateViews()
  }

  fun updateShowRange(showRange: Boolean) {
    this.showRange = showRange
    updateViews()
  }

  fun updateFenceOut(out: Boolean?) {
    // A null flag is ignored without a redraw, so the previous colour stays.
    out ?: return
    this.fenceOut = out
    updateViews()
  }
}
