/*
 * Lets the user step a fence radius through the fixed list 50, 100 and 200 with plus and minus
 * buttons. The current value is shown in a text view, and onRadiusChanged is called after each
 * change.
 */
package com.tornevel.rescue.module.motor.manager

import android.widget.ImageView
import android.widget.TextView

import com.tornevel.rescue.extension.singleClick

class FenceSettingManager(val plusView: ImageView, val reduceView: ImageView, val radiusView: TextView) {

  companion object {
    private val FENCE_RADIUS_SETTING = arrayOf(50, 100, 200)
  }

  var onRadiusChanged: () -> Unit = {}

  /**
   * Starts at index 1, so the default radius is 100.
   */
  private var selectedIndex: Int = 1

  var radius: Int
    get() = selectedRadius
    set(radius) {
      // Values outside the list are ignored and keep the current selection.
      if (FENCE_RADIUS_SETTING.contains(radius)) {
        setIndex(FENCE_RADIUS_SETTING.indexOf(radius))
      }
    }

  val selectedRadius: Int
    get() = FENCE_RADIUS_SETTING[selectedIndex]

  init {
    refreshRadius()
    plusView.singleClick {
      plus()
    }
    reduceView.singleClick {
      reduce()
    }
  }

  private fun setIndex(index: Int) {
    selectedIndex = index
    refreshRadius()
  }

  private fun refreshRadius() {
    radiusView.text = "${selectedRadius}米"
    onRadiusChanged.invoke()
  }

  private fun plus() {
    // Stops at the ends, so plus at 200 and minus at 50 do nothing.
    if (selectedIndex < FENCE_RADIUS_SETTING.size - 1) {
      selectedIndex += 1
      setIndex(selectedIndex)
    }
  }

  private fun reduce() {
    if (selectedIndex > 0) {
      selectedIndex -= 1
      setIndex(selectedIndex)
    }
  }
}
