/*
 * Holds a user profile that Gson fills from snake_case JSON keys, with mobile also read from
 * phone_num, and converts the sex code to and from a Chinese gender label.
 */
package com.tornevel.rescue.network.rescue

import com.google.gson.annotations.SerializedName

data class UserInfo constructor(
        @SerializedName("logo_url")
        var avatar: String = "",
        var birthday: String = "",
        @SerializedName("dl_id")
        var driverLicenseId: String = "",
        @SerializedName("id_card")
        var idCard: String = "",
        @SerializedName("id_card_img")
        var idCardImg: String = "",
        @SerializedName("real_name")
        var realName: String = "",
        var sex: String = "",
        @SerializedName("mobile", alternate = ["phone_num"])
        var mobile: String = "",
        @SerializedName("nick_name")
        var nickName: String = "",
        @SerializedName("user_id")
        var userId: String = "",
        @SerializedName("is_verified")
        var isVerified: Int = 0,          // 0 否 1 是

        @SerializedName("union_id")
        var unionId: String? = ""
) {
    /**
     * Only the exact uppercase codes match; anything else, including the empty default, gives
     * null.
     */
    fun isMan() = when(sex){
        "MALE"->true
        "FEMALE"->false
        else->null
    }

    fun gender2Statement() = when(isMan()){
        null->""
        true->"男"
        false->"女"
    }

    /**
     * Returns a code and leaves sex unchanged; unmatched input gives UNKNOWN, so the empty label
     * from gender2Statement maps to UNKNOWN, not back to empty.
     */
    fun statement2Gender(statement: String) = when(statement){
        "男" -> "MALE"
        "女" -> "FEMALE"
        else -> "UNKNOWN"
    }
}
