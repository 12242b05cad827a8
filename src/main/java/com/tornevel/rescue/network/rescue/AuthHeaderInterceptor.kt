/*
 * Adds the two token headers and a fixed client header to every outgoing request; `.header`
 * replaces any same-named header already on the request.
 */
package com.tornevel.rescue.network.rescue

import com.tornevel.rescue.App

import okhttp3.Interceptor
import okhttp3.Response

internal object AuthHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val request = original.newBuilder()
            .headers(original.headers)
            .header("Access-Token", App.accessToken)
            .header("Refresh-Token", App.refreshToken)
            .header("X-User-Agent", "RESCUE")
            .method(original.method, original.body)
            .build()
        return chain.proceed(request)
    }
}
