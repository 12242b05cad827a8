/*
 * Formats milliseconds as mm:ss; for example, 125000 gives 02:05.
 */
package com.tornevel.rescue.extension

fun Int.toDurationDesc(): String {
    val s = this / 1000
    return String.format("%02d:%02d", s / 60, s % 60)
}
