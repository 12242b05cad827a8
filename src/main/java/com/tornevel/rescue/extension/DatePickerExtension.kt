/*
 * Formats the picker's date as year-MM-dd, shifting the zero-based month.
 */
package com.tornevel.rescue.extension

import android.widget.DatePicker

fun DatePicker.getStatement(): String {
    return "$year-${String.format("%02d", month + 1)}-${String.format("%02d", dayOfMonth)}"
}
