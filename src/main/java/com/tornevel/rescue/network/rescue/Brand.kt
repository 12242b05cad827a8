/*
 * Gson maps the brand_name, brand_py and brand_img JSON keys onto these string fields.
 */
package com.tornevel.rescue.network.rescue

import com.google.gson.annotations.SerializedName

data class Brand(
    @SerializedName("brand_name")
    val brandName: String,
    @SerializedName("brand_py")
    val brandPy: String,
    @SerializedName("brand_img")
    val brandImg: String,
)
