/*
 * Gson model of one rescue record's status, mapping each snake_case JSON key named in
 * @SerializedName to a camelCase property.
 */
package com.tornevel.rescue.module.rescue.dto

import com.google.gson.annotations.SerializedName

/**
 * Every field is a non-null String, including the timestamp-like disposedAt, so callers parse any
 * values themselves.
 */
data class RescueStatus(
    @SerializedName("canceled_reason")
    val canceledReason: String,
    @SerializedName("car_code")
    val carCode: String,
    @SerializedName("disposed_at")
    val disposedAt: String,
    @SerializedName("disposed_no")
    val disposedNo: String,
    @SerializedName("external_case_id")
    val externalCaseId: String,
    @SerializedName("id")
    val id: String,
    @SerializedName("receipt_status")
    val receiptStatus: String,
    @SerializedName("remark")
    val remark: String,
    @SerializedName("service_content")
    val serviceContent: String
)
