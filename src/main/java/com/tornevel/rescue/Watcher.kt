/*
 * Binds a user id to a push id on the rescue service once both are known. Other code supplies the
 * ids by completing the two deferreds, in either order. Construction starts the waiting coroutine
 * at once.
 */
package com.tornevel.rescue

import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.rescue.RescueService
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import timber.log.Timber

class Watcher(val app: App) {

    /**
     * Completing this deferred and pushIdCompletable is what lets the binding proceed; only the
     * first completion of each counts.
     */
    val userIdCompletable = CompletableDeferred<String>()
    val pushIdCompletable = CompletableDeferred<String>()

    init {
        // Launched in GlobalScope, so the job is not cancelled with any caller's scope.
        watchBindPush()
    }

    // Waits for both the user id and the push id, then binds them on the server
    fun watchBindPush(): Job = GlobalScope.launch {
        val uid = userIdCompletable.await()
        // If either id is never supplied, the coroutine stays suspended and no request is sent.
        val pid = pushIdCompletable.await()
        try {
            val deferred = RescueService.bindPush(
                "YOUR_APP_KEY",
                pid,
                uid
            )
            // Fixed to LOG, so a non-unauthorized failure is logged and then thrown.
            val failAttitude = FailAttitude.LOG
            val response = deferred.await()
            if (response.success) {
                response.data
            } else {
                if (response.unauthorized) {
                    // Signs out before throwing.
                    App.signout()
                    throw Exception(response.message)
                } else {
                    when (failAttitude) {
                        FailAttitude.LOG -> {
                            Timber.i(response.message)
                            throw Exception(response.message)
                        }
                        FailAttitude.TOAST -> {
                            App.toast(response.message)
                            throw Exception(response.message)
                        }
                        FailAttitude.IGNORE -> {
                            Void::class.java.newInstance()
                        }
                        FailAttitude.NULL -> throw Exception(response.message)
                    }
                }
            }
        } catch (e: Exception) {
            // Every exception thrown above, including the deliberate ones, ends here and is not
            // rethrown.
            e.printStackTrace()
        }
    }
}
