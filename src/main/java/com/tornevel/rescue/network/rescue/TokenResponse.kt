/*
 * Token reply of login and signup calls, mapped from snake_case JSON keys; expires_at stays an
 * unparsed string.
 */
package com.tornevel.rescue.network.rescue

import com.google.gson.annotations.SerializedName

data class TokenResponse(
    @SerializedName("user_id") val userId: String,
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String,
    @SerializedName("expires_at")
    val expiresAt: String

)
