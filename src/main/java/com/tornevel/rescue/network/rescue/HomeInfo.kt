/*
 * Holds a JSON response mapped by Gson through the SerializedName keys, with nested types for the
 * account totals, the vehicle binding, the emergency-call result and the latest trip. Fields
 * without an annotation, such as bindings and account, use their Kotlin names as JSON keys.
 * Computed getters derive validity and feature flags from the parsed fields, and nothing is stored
 * beyond what the JSON supplies.
 */
package com.tornevel.rescue.network.rescue

import com.google.gson.annotations.SerializedName
import com.tornevel.rescue.module.battery.Voltage
import com.tornevel.rescue.network.dto.Track

data class HomeInfo(
    @SerializedName("laster_trip_details")
    var latestTripDetail: TripDetail?,
    @SerializedName("message_count")
    val msgCount: Int,
    @SerializedName("ecall_res")
    val ecallRes: EcallRes,
    @SerializedName("support_model")
    val supportModel: List<String>?,    //兼容性字段...有就是支持不存在就是不支持
    @SerializedName("vehicle_voltage")
    val vehicleVoltage: Voltage?,
    val bindings: Binding?,
    val account: Account?
) {
    /**
     * True when either account or bindings is absent, so a response carrying a binding but no
     * account still counts as illegal.
     */
    val illegal: Boolean
        get() {
            return account == null || bindings == null
        }

    val supportVideo: Boolean
        get() {
            // Requires the exact string "support_video" in the list; a null list gives false
            // through the elvis fallback.
            return supportModel?.contains("support_video") ?: false
        }

    val supportFence: Boolean
        get() {
            // Same rule as supportVideo, keyed on "support_fence".
            return supportModel?.contains("support_fence") ?: false
        }

    //account
    data class Account(
        @SerializedName("all_pollutant")
        val allPollutant: Int,
        @SerializedName("co2")
        val co2: Int,
        @SerializedName("mung")
        val mung: Int
    )

    //binding
    data class Binding(
        @SerializedName("brand_img_url")
        val brandImgUrl: String,
        @SerializedName("has_device")
        val hasDevice: Boolean,
        @SerializedName("plate_num")
        val plateNum: String,
        @SerializedName("vehicle_id")
        val vehicleId: String,
        @SerializedName("is_support_video")
        val supportVideo: Boolean
    )

    //ecall_res
    data class EcallRes(
        val status: String,
        @SerializedName("accident_gps")
        val gps: String?,
        @SerializedName("protect_days")
        val protectedDays: Int,
        @SerializedName("case_statuses")
        val caseStatuses: List<CaseStatus>?
    ) {
        /**
         * One entry of case_statuses, with every field read as a plain string.
         */
        data class CaseStatus(
            @SerializedName("canceled_reason")
            val canceledReason: String,
            @SerializedName("disposed_at")
            val disposedAt: String,
            @SerializedName("receipt_status")
            val receiptStatus: String,
            @SerializedName("service_content")
            val serviceContent: String
        )
    }


    data class TripDetail(
        val pending: Boolean?,
        @SerializedName("trip_id")
        val tripId: String?,                        //行程id
        @SerializedName("time_trip_begin")
        val tripBeginTime: String?,                     //行程开始时间
        @SerializedName("time_trip_end")
        val tripEndTime: String?,                       //行程结束时间
        @SerializedName("speed_bar_url")
        val speedBarUrl: String?,                       //轨迹速度条url
        @SerializedName("track_detail")
        val tracks: List<Track>?
    ) {
        /**
         * True if any of the five fields other than pending is null; pending itself is never
         * checked.
         */
        val illegal: Boolean
            get() {
                return tripId == null
                        || tripBeginTime == null
                        || tripEndTime == null
                        || speedBarUrl == null
                        || tracks == null
            }
    }
}
