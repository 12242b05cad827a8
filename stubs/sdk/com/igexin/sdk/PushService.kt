// Stand-in for the Getui push SDK's PushService, written from this project's calls.
package com.igexin.sdk

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class PushService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
