/*
 * Builds one RescueApi instance in the object's initializer: an OkHttp client with fixed timeouts,
 * token headers and header logging, wrapped by Retrofit with Gson conversion and a coroutine call
 * adapter.
 */
package com.tornevel.rescue.network.rescue

import com.google.gson.GsonBuilder
import com.tornevel.rescue.network.CoroutinesCallAdapterFactory

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal object ServiceImpl {
    private const val DEFAULT_CONNECT_TIMEOUT = 20L
    private const val DEFAULT_WRITE_TIMEOUT = 40L
    private const val DEFAULT_READ_TIMEOUT = 40L
    /**
     * No trailing path, so paths with and without a leading slash reach the same place. The setting
     * rescue.gateway replaces it, e.g. with a server on this machine.
     */
    private const val BASE_URL = "https://gateway.example"
    val RESCUE_API :RescueApi

    init {
        //进行OKHttpClient初始化
        val client = OkHttpClient.Builder().apply {
            connectTimeout(DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS)
            writeTimeout(DEFAULT_WRITE_TIMEOUT, TimeUnit.SECONDS)
            readTimeout(DEFAULT_READ_TIMEOUT, TimeUnit.SECONDS)
            // Added before the logging interceptor, so logged requests already carry the token
            // headers, whose values are then redacted.
            addInterceptor(AuthHeaderInterceptor)
            addInterceptor(HttpLoggingInterceptor(TimberLogger).apply {
                // HEADERS logs request and response lines with headers but no bodies, so form
                // fields such as password stay out of the log.
                level = HttpLoggingInterceptor.Level.HEADERS
                // 日志中隐藏令牌
                redactHeader("Access-Token")
                redactHeader("Refresh-Token")
            })
        }

        //进行Retrofit初始化
        val retrofit = Retrofit.Builder().apply {
            // The property is read once, on first use of the object; setting it later has no
            // effect.
            baseUrl(System.getProperty("rescue.gateway", BASE_URL))
            client(client.build())
            addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
            addCallAdapterFactory(CoroutinesCallAdapterFactory.create())
        }.build()

        RESCUE_API = retrofit.create(RescueApi::class.java)
    }
}
