package com.tornevel.rescue.network

import com.google.gson.Gson
import com.tornevel.rescue.App

import kotlinx.coroutines.Deferred

import timber.log.Timber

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

/**
 * Returns data on success. A 401 signs out and throws, whatever failAttitude is passed.
 */
inline suspend fun <reified T : Any> Deferred<TornevelHttpResult<T>>.wait(failAttitude: FailAttitude = FailAttitude.NULL): T {
    return await().successOr(failAttitude)
}

/**
 * wait() for a result already awaited: data on success, otherwise the failAttitude's action and a
 * throw (a 401 signs out first).
 */
inline fun <reified T : Any> TornevelHttpResult<T>.successOr(failAttitude: FailAttitude): T {
    if (success) {
        return data
    } else if (unauthorized) {
        App.signout()
        throw Exception(message)
    } else when (failAttitude) {
        FailAttitude.LOG -> {
            Timber.i(message)
            throw Exception(message)
        }
        FailAttitude.TOAST -> {
            App.toast(message)
            throw Exception(message)
        }
        // Falls back to an empty value of the expected type, built as Gson builds a body: an empty
        // list, an object with its fields unset, or no data (Void) as on success
        FailAttitude.IGNORE -> return Gson().fromJson(when {
            T::class.java == Void::class.java -> "null"
            Collection::class.java.isAssignableFrom(T::class.java) -> "[]"
            else -> "{}"
        }, T::class.java)
        FailAttitude.NULL -> throw Exception(message)
    }
}

/**
 * Like successOr, but a failure gives null instead of a throw, after the log or toast.
 */
inline fun <reified T : Any> TornevelHttpResult<T>.toResult(failAttitude: FailAttitude = FailAttitude.NULL): T? {
    return try {
        successOr(failAttitude)
    } catch (e: Exception) {
        null
    }
}
