@file:JvmName("TornevelHttpResultKt")

package com.tornevel.rescue.network

import com.tornevel.rescue.App

import kotlinx.coroutines.Deferred

import timber.log.Timber

/**
 * Returns data on success. A 401 signs out and throws, whatever failAttitude is passed.
 */
inline suspend fun <reified T : Any> Deferred<TornevelHttpResult<T>>.wait(failAttitude: FailAttitude = FailAttitude.NULL): T {
    val result = await()
    if (result.getSuccess()) {
        return result.data
    } else if (result.getUnauthorized()) {
        App.signout()
        throw Exception(result.getMessage())
    } else when (failAttitude) {
        FailAttitude.LOG -> {
            Timber.i(result.getMessage())
            throw Exception(result.getMessage())
        }
        FailAttitude.TOAST -> {
            App.toast(result.getMessage())
            throw Exception(result.getMessage())
        }
        // Falls back to a freshly constructed instance of the expected type
        FailAttitude.IGNORE -> return T::class.java.newInstance()
        FailAttitude.NULL -> throw Exception(result.getMessage())
    }
}
