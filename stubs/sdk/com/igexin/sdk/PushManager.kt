// Stand-in for the Getui push SDK's PushManager, written from this project's calls.
// Once initialize and registerPushIntentService have both been called, it gives this process's
// client id (32 hex characters) to an instance of the registered intent service, on a worker thread,
// once per application start (a new Application instance is a new start of the app).
package com.igexin.sdk

import android.content.Context
import java.util.UUID
import kotlin.concurrent.thread

class PushManager private constructor() {
    private var pushServiceClass: Class<*>? = null
    private var intentServiceClass: Class<out GTIntentService>? = null
    private var delivered: Context? = null

    @Synchronized
    fun initialize(context: Context, pushServiceClass: Class<*>) {
        this.pushServiceClass = pushServiceClass
        deliverClientId(context)
    }

    @Synchronized
    fun registerPushIntentService(context: Context, intentServiceClass: Class<out GTIntentService>) {
        this.intentServiceClass = intentServiceClass
        deliverClientId(context)
    }

    private fun deliverClientId(context: Context) {
        val serviceClass = intentServiceClass ?: return
        val appContext = context.applicationContext ?: context
        if (pushServiceClass == null || delivered === appContext) return
        delivered = appContext
        thread { serviceClass.getDeclaredConstructor().newInstance().onReceiveClientId(appContext, clientId) }
    }

    companion object {
        private val instance = PushManager()
        /**
         * New for each process; Getui's own client id comes from its server and survives restarts.
         */
        private val clientId = UUID.randomUUID().toString().replace("-", "")

        @JvmStatic
        fun getInstance(): PushManager = instance
    }
}
