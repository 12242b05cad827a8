// Stand-in for the Getui push SDK's GTIntentService, written from this project's calls.
// The SDK (here PushManager, or a try) calls these callbacks on an instance of the app's subclass.
package com.igexin.sdk

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage

abstract class GTIntentService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    abstract fun onReceiveServicePid(context: Context?, pid: Int)

    abstract fun onReceiveClientId(context: Context?, clientId: String?)

    abstract fun onReceiveMessageData(context: Context?, gttMsg: GTTransmitMessage?)

    abstract fun onReceiveOnlineState(context: Context?, online: Boolean)

    abstract fun onReceiveCommandResult(context: Context?, msg: GTCmdMessage?)

    abstract fun onNotificationMessageArrived(context: Context?, msg: GTNotificationMessage?)

    abstract fun onNotificationMessageClicked(context: Context?, msg: GTNotificationMessage?)
}
