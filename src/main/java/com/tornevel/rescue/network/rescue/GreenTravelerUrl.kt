/*
 * Wraps one url string, which may be null when absent.
 */
package com.tornevel.rescue.network.rescue

data class GreenTravelerUrl(
    val url: String ?
)
