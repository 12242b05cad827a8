/*
 * Models a rescue record that Gson deserializes, with nested service, device and vehicle objects,
 * and every field nullable; illegal flags a record whose id is null or empty.
 */
package com.tornevel.rescue.module.rescue.dto

import com.google.gson.annotations.SerializedName

data class RescueInfo(
  val name: String?,
  val mobile: String?,
  val id: String?,
  @SerializedName("emergency_contact_person") val emergencyContactPerson: String?,
  @SerializedName("emergency_contact_phone") val emergencyContactPhone: String?,
  @SerializedName("emergency_contact") val emergencyContact: String?,
  val services: Service?,
  val device: Device?,
  val vehicle: Vehicle?
) {

  // id 为空时视为非法
  val illegal get() = id.isNullOrEmpty()

  data class Service(
    @SerializedName("120") val service120: Service120?,
  ) {
    // Maps the JSON object under the key "120"; status is a non-null Int whose constructor default
    // is 0.
    data class Service120(
      @SerializedName("end_at") val endAt: String?,
      @SerializedName("begin_at") val beginAt: String?,
      val status: Int = 0,
    )
  }

  data class Device(
    val sn: String?
  )

  /**
   * The vehicle id is separate from the record id, and illegal checks only the record id.
   */
  data class Vehicle(
    @SerializedName("plate_num") val plateNum: String?,
    val id: String?,
  )
}
