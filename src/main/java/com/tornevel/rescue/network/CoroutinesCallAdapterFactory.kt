package com.tornevel.rescue.network

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import java.lang.reflect.Type
import retrofit2.CallAdapter
import retrofit2.Retrofit

/**
 * Lets RescueApi's methods return Deferred: the call is enqueued, the Deferred completes with the
 * body, or exceptionally on an I/O error or a non-2xx answer, and cancelling it cancels the call.
 * The served retrofit2-kotlin-coroutines-adapter does that work.
 */
class CoroutinesCallAdapterFactory private constructor() : CallAdapter.Factory() {

    /**
     * Does the real work; this class only passes calls through.
     */
    private val adapters = CoroutineCallAdapterFactory()

    /**
     * For return types other than Deferred this gives null, so Retrofit asks the next factory.
     */
    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? =
        adapters.get(returnType, annotations, retrofit)

    companion object {
        // Lets Java callers write CoroutinesCallAdapterFactory.create(); the constructor is
        // private.
        @JvmStatic
        fun create() = CoroutinesCallAdapterFactory()
    }
}
