// Stand-in for the Baidu face liveness SDK's Base64Utils, written from this project's calls.
package com.baidu.idl.face.platform.utils

import android.util.Base64

object Base64Utils {
    fun decode(text: String, flags: Int): ByteArray = Base64.decode(text, flags)
}
