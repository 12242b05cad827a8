/*
 * Receives callbacks from the push SDK and passes them to App. Every transmitted message and every
 * arrived notification signals a push event. A JSON payload with fence_id also triggers a
 * vehicle-start notice carrying that id. A newly received client id activates push through the App
 * instance. The other callbacks do nothing.
 */
package com.tornevel.rescue.service.push

import android.content.Context
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import com.tornevel.rescue.App
import org.json.JSONObject
import timber.log.Timber

class PushIntentService : GTIntentService() {

    override fun onReceiveMessageData(context: Context?, gttMsg: GTTransmitMessage?) {
        // Fires before any parsing, so even empty or malformed payloads count as a push event.
        App.notifyPushEvent()
        val msg = gttMsg?.payload?.let {
            String(it)
        }

        Timber.i("onReceiveMessageData, msg=$msg")
        msg?.let {
            // Invalid JSON throws here and the exception is dropped, so only the push event above
            // takes effect.
            try {
                JSONObject(it).let { obj ->
                    if (obj.has("fence_id")) {
                        val fence = obj.getString("fence_id")
                        App.notifyVehicleStart(fence)
                    }
                }
            } catch (e: Exception) {}
        }


    }

    override fun onNotificationMessageArrived(context: Context?, msg: GTNotificationMessage?) {
        Timber.i("onNotificationMessageArrived, msg: " +
                "title=${msg?.title}" +
                " content=${msg?.content}" +
                " taskId=${msg?.taskId}" +
                " msgId=${msg?.messageId}"
        )

        App.notifyPushEvent()
    }

    override fun onNotificationMessageClicked(context: Context?, msg: GTNotificationMessage?) {

    }

    override fun onReceiveServicePid(context: Context?, pid: Int) {

    }

    override fun onReceiveClientId(context: Context?, clientId: String?) {
        Timber.i("clientId = $clientId")
        // A null client id is skipped; otherwise it goes to pushActive on the App singleton.
        clientId?.let(App.getInstance()::pushActive)
    }

    override fun onReceiveOnlineState(context: Context?, online: Boolean) {

    }

    override fun onReceiveCommandResult(context: Context?, msg: GTCmdMessage?) {

    }
}
