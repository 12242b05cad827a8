/*
 * Holds an insurance policy record that Gson fills from snake_case JSON keys. The expiry date
 * string is split on every read into nullable year, month and day values. isOk reports whether
 * status marks the policy as insured.
 */
package com.tornevel.rescue.network.rescue

import com.google.gson.annotations.SerializedName

data class InsuranceInfo(
        //保险相关信息
        var isEdit: Boolean,
        @SerializedName("buy_channel")
        var buyChannel: Int,
        var company: String?,
        @SerializedName("create_time")
        var createTime: String?,
        @SerializedName("expire_date")
        var expireDate: String,
        @SerializedName("remaining_days")
        var remainingDays: String,
        @SerializedName("sms_on_off")
        var smsSwitch: Boolean = true,
        var status: Int? = 1,//0:有保险
        @SerializedName("plate_no")
        var plateNum: String?,
        @SerializedName("policy_fee")
        var policyFee: String?,
        @SerializedName("policy_holder_name")
        var policyHolderName: String?,
        @SerializedName("policy_no")
        var policyNum: String,
        @SerializedName("update_time")
        var updateTime: String,
        @SerializedName("user_id")
        var userId: String,
        var id: String
) {
        /**
         * Splits expireDate on hyphens and returns null unless there are exactly three parts;
         * parts that are not numbers become null, so "12-3-x" gives [12, 3, null].
         */
        private fun getExpireArray(): List<Int?>? {
                val s = expireDate.split("-")
                return if (s.size == 3) {
                        s.map { it.toIntOrNull() }
                } else {
                        null
                }
        }

        /**
         * Recomputed on each read, so a change to expireDate shows at once.
         */
        val expireYear: Int? get() =
                getExpireArray()?.get(0)

        val expireMonth: Int? get() =
                getExpireArray()?.get(1)

        val expireDay: Int? get() =
                getExpireArray()?.get(2)

        /**
         * True only when status is exactly 0; null or the default 1 give false.
         */
        fun isOk(): Boolean =
                status != null && status == 0


}
