package com.tornevel.rescue.network.rescue

import com.google.gson.annotations.SerializedName
import com.tornevel.rescue.network.dto.Device
import com.tornevel.rescue.network.dto.User
import com.tornevel.rescue.network.dto.Vehicle

data class Binding(
    @SerializedName("user")
    var user: User?,
    @SerializedName("vehicles")
    var vehicles: MutableList<Vehicle>?,
    @SerializedName("devices")
    var devices: MutableList<Device>?
){
    // 优先返回标记为默认的车辆，否则返回第一辆
    val defaultVehicle: Vehicle? get() {
        // A vehicle counts as default only when isDefault is exactly 1; the first such
        // match wins.
        vehicles?.firstOrNull { it.isDefault == 1 }?.let { return it };
        // With no default flagged this falls back to the first vehicle, and yields null when
        // vehicles is null or empty.
        return vehicles?.firstOrNull();
    }
}
