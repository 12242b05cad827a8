/*
 * Gson maps a device record onto this mutable data class, each property bound by @SerializedName
 * to its snake_case JSON key.
 */
package com.tornevel.rescue.network.dto

import com.google.gson.annotations.SerializedName

/**
 * Properties are non-null in Kotlin, yet Gson leaves absent keys null or 0, as in the empty object
 * successOr builds for IGNORE.
 */
data class Device(
    @SerializedName("index")
    var index: Int,
    @SerializedName("device_id")
    var deviceId: String,
    @SerializedName("device_type")
    var deviceType: String,
    @SerializedName("sn")
    var sn: String,
    @SerializedName("hw_id")
    var hwId: String,
    @SerializedName("major_minor")
    var majorMinor: Int,
    @SerializedName("user_id")
    var userId: String,
    @SerializedName("first_bind_user_time")
    var firstBindUserTime: String,
    @SerializedName("last_bind_user_time")
    var lastBindUserTime: String,
    @SerializedName("vehicle_id")
    var vehicleId: String,
    @SerializedName("first_bind_vehicle_time")
    var firstBindVehicleTime: String,
    @SerializedName("last_bind_vehicle_time")
    var lastBindVehicleTime: String,
    @SerializedName("batch_id")
    var batchId: Int,
    @SerializedName("create_time")
    var createTime: String
)
