/*
 * Holds one rescue case as Gson deserializes it, with snake_case JSON keys mapped through
 * SerializedName.
 */
package com.tornevel.rescue.module.rescue.dto

import com.google.gson.annotations.SerializedName

data class RescueCase(
  val id: String,
  @SerializedName("external_case_id") val externalCaseId: String,
  @SerializedName("disposed_at") val disposedAt: String,
  @SerializedName("service_content") val serviceContent: String,
  @SerializedName("receipt_status") val receiptStatus: String,
  @SerializedName("canceled_reason") val canceledReason: String?,
  val remark: String?,
) {
  /**
   * Joins the non-blank fields in a fixed order with commas, e.g. status "done", blank content,
   * null reason and remark "ok" give "done,ok".
   */
  val content get() = listOf(receiptStatus, serviceContent, canceledReason, remark)
    .filterNot { it.isNullOrBlank() }
    .joinToString(",")
}
