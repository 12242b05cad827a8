/*
 * Reply of uploadFile; the JSON key url_preview maps to preview.
 */
package com.tornevel.rescue.network.rescue

import com.google.gson.annotations.SerializedName

data class UploadFile (
    val url:String,
    @SerializedName("url_preview")
    val preview:String
)
