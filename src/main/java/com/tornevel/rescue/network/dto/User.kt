/*
 * Holds a user profile as parsed by Gson, with every field nullable and mutable. Some JSON keys
 * differ from the property names, such as userLogo mapping to logo.
 */
package com.tornevel.rescue.network.dto

import com.google.gson.annotations.SerializedName

data class User(
    @SerializedName("user_id") var userId: String?,
    @SerializedName("nick_name") var nickName: String?,
    @SerializedName("userLogo") var logo: String?,
    @SerializedName("create_time") var createTime: String?,
    @SerializedName("update_time") var updateTime: String?
)
