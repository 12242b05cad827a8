package com.tornevel.rescue.network

data class TornevelHttpResult<T>(
    val errorCode: Int?,
    private val errorMsg: String?,
    val code: String,
    private val msg: String?,
    val data: T
) {
    /**
     * Success is signalled only by a null errorCode; code is not consulted.
     */
    val success: Boolean get() {
        return errorCode == null
    }

    val message: String get() {
        // For errorCode -1 errorMsg takes priority over msg, otherwise msg does.
        errorCode?.run {
            return when (this) {
                -1 -> errorMsg ?: msg ?: "unknown"
                else -> msg ?: errorMsg ?: "unknown"
            }
        }
        return msg ?: errorMsg ?: "unknown"
    }

    /**
     * Only a non-null errorCode of 401 counts as unauthorized.
     */
    val unauthorized: Boolean get() {
        errorCode?.run {
            return this == 401
        }
        return false
    }
}
