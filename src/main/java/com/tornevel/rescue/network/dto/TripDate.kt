/*
 * Gson-mapped holder that carries only a trip's begin-time string.
 */
package com.tornevel.rescue.network.dto

import com.google.gson.annotations.SerializedName

data class TripDate (
    @SerializedName("time_trip_begin")
    val tripBeginTime: String, // 开始时间
)
