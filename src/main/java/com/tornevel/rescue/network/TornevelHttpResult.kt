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
    fun getSuccess(): Boolean {
        return errorCode == null
    }

    fun getMessage(): String {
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
    fun getUnauthorized(): Boolean {
        errorCode?.run {
            return this == 401
        }
        return false
    }
}
