// Stand-in for an Android device running the app (the README's start command): starts the replacement
// gateway on a free local port, points the app's settings at it, and launches the app as Android does
// (the Application, then the launcher activity) under Robolectric. It follows the screens the app opens
// by itself, applies the steps a try gives in -Dsteps (click:<view id>, swipe:<ViewPager id>), and
// prints each screen it reaches with its visible texts and those of a dialog on top.
package com.tornevel.host

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.tornevel.gateway.GatewayServer
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val card = System.getProperty("rescue.dashcam.card")?.let(::File)
        val url = GatewayServer(File(System.getProperty("rescue.seed")), card).start()
        System.setProperty("rescue.gateway", url)
        System.setProperty("rescue.wechat.api", url + "wechat")
        if (card != null) System.setProperty("rescue.dashcam", url + "dashcam")
        println("gateway at $url")

        val app = RuntimeEnvironment.getApplication()
        var activity = settle(launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!))
        for (step in System.getProperty("steps", "").split(',').filter { it.isNotBlank() }) {
            val (action, id) = step.trim().split(':', limit = 2)
            val view = activity.findViewById<View>(activity.resources.getIdentifier(id, "id", app.packageName))
                ?: error("no view $id on ${activity.javaClass.simpleName}")
            println("$action $id")
            when (action) {
                "click" -> view.performClick()
                "swipe" -> (view as ViewPager).currentItem = view.currentItem + 1
                else -> error("unknown step $step")
            }
            activity = settle(activity)
        }
        print(activity)
    }

    private fun launch(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Lets the app run for a few seconds of its time, following every screen it opens.
     */
    private fun settle(start: Activity): Activity {
        var activity = start
        // The main looper gets about four seconds of time here. A screen or message due later is
        // never seen, unlike on a device, where the app keeps running.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let {
                print(activity)
                activity = launch(it)
            }
        }
        return activity
    }

    private fun print(activity: Activity) {
        println("== ${activity.javaClass.name}${if (activity.isFinishing) " (finished)" else ""}")
        texts(activity.window.decorView).forEach { println("   $it") }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("   -- dialog")
            texts(dialog.window!!.decorView).forEach { println("   $it") }
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
