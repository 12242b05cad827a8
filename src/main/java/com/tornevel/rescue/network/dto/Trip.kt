/*
 * Holds one trip record that Gson fills from JSON, with SerializedName mapping the snake_case keys
 * onto these properties. Being Serializable lets the whole record be passed on as one object. Only
 * mileageKM adds logic: it derives a display string from the mileage text on each read.
 */
package com.tornevel.rescue.network.dto

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Trip(
    val mileage: String, // 里程
    val isPending: Boolean, // 是否待处理
    @SerializedName("trip_id")
    val tripId: String, // 行程id
    @SerializedName("trafficfines_count")
    val trafficfinesCount: Int, // 交通罚款数量
    @SerializedName("sudden_acceleration_count")
    val suddenAccelerationCount: Int, // 急加速数量
    @SerializedName("sudden_brake_count")
    val suddenBrakeCount: Int, // 急减速数量
    @SerializedName("sudden_turning_count")
    val suddenTurningCount: Int, // 急转弯数量
    @SerializedName("trip_score")
    val tripScore: Int, // 得分
    @SerializedName("time_added")
    val addedTime: String, // 添加时间
    @SerializedName("time_trip_begin")
    val tripBeginTime: String, // 开始时间
    @SerializedName("time_trip_end")
    val tripEndTime: String, // 结束时间
    @SerializedName("begin_time")
    val beginTime: Long, // 开始时间
    @SerializedName("end_time")
    val endTime: Long    // 结束时间

): Serializable {
    // 里程除以1000，保留一位小数；无法解析时返回null
    val mileageKM get() = mileage.toFloatOrNull()?.let {
        // For example, mileage "12345" parses to 12345.0, which divided by 1000 gives 12.345 and
        // formats as "12.3". No locale is passed, so the decimal separator follows the device
        // default.
        String.format("%.1f", it / 1000)
    }
}
