/*
 * Gson-mapped fence settings for one vehicle; opened is true only when autoType equals 1, and any
 * other value counts as off.
 */
package com.tornevel.rescue.network.dto

import com.google.gson.annotations.SerializedName

data class FenceSetting(
    @SerializedName("auto_type")
    val autoType: Int,
    @SerializedName("create_time")
    val createTime: String,
    @SerializedName("radius")
    val radius: Int,
    @SerializedName("vehicle_id")
    val vehicleId: String
) {
    val opened: Boolean get() = autoType == 1
}
