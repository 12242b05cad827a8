/*
 * Forwards each HTTP log line from OkHttp's logging interceptor to Timber at info level.
 */
package com.tornevel.rescue.network.rescue

import okhttp3.logging.HttpLoggingInterceptor

import timber.log.Timber

internal object TimberLogger : HttpLoggingInterceptor.Logger {
    override fun log(message: String) {
        Timber.i(message)
    }

}
