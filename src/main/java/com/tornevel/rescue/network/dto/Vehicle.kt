/*
 * Holds one vehicle record in the shape the server's JSON uses, with each snake_case key bound to
 * a Kotlin property through Gson's @SerializedName and the car_model object nested as a Model.
 * Implementing Serializable lets the whole record, nested Model included, go through Java
 * serialization.
 */
package com.tornevel.rescue.network.dto

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor; when Gson builds
 * the object through it, keys absent from the JSON keep these defaults. The verified getter is
 * true only when isVerified is exactly 1, so a value such as 2 reads as false.
 */
data class Vehicle(
    @SerializedName("plate_num") var plateNum: String? = "",
    @SerializedName("car_model") var carModel: Model? = null,
    @SerializedName("vehicle_id") var vehicleId: String = "",
    @SerializedName("model_id") var modelId: String = "",
    @SerializedName("vin") var vin: String? = "",
    @SerializedName("engine_num") var engineNum: String? = "",
    @SerializedName("reg_num") var regNum: String? = "",
    @SerializedName("trip_dist_sum") var tripDistSum: String? = "",
    @SerializedName("custom_dist_sum") var customDistSum: String? = "",
    @SerializedName("user_id") var userId: String = "",
    @SerializedName("first_bind_user_time") var firstBindUserTime: String? = "",
    @SerializedName("last_bind_user_time") var lastBindUserTime: String? = "",
    @SerializedName("parking_fee_monthly") var parkingFeeMonthly: Int? = 0,
    @SerializedName("purchase_date") var purchaseDate: String? = "",
    @SerializedName("insurance_purchase_date") var insurancePurchaseDate: String? = "",
    @SerializedName("reg_date") var regDate: String? = "",
    @SerializedName("create_time") var createTime: String? = "",
    @SerializedName("update_time") var updateTime: String? = "",
    @SerializedName("qood_mileage") var qoodMileage: String? = "",
    @SerializedName("maintain_month") var maintainMonth: Int? = 0,
    @SerializedName("maintain_mile") var maintainMile: Int = 0,
    @SerializedName("vin_detected") var vinDetected: String = "",
    @SerializedName("total_dist_sum") var totalDistSum: String = "",
    @SerializedName("is_verify") var isVerified: Int = 0,
    @SerializedName("is_default") var isDefault: Int = 0
) : Serializable {
    /** 是否已认证（1=已认证，0=未认证） */
    val verified: Boolean get() = isVerified == 1
}
