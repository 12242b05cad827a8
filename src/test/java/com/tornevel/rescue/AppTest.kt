package com.tornevel.rescue

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.tornevel.gateway.GatewayServer
import com.tornevel.rescue.network.rescue.Binding
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.network.rescue.UserInfo
import com.tornevel.rescue.network.wait
import com.tornevel.rescue.store.UserStore
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowToast

/**
 * Base of the app's tests: Robolectric with the real App, and the replacement gateway (stubs/gateway)
 * started once on a free local port, with the app's settings pointed at it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        /**
         * Seeded from the clock, so mobiles differ between runs against the same seed data as well
         * as within a run.
         */
        private val numbers = AtomicInteger((System.currentTimeMillis() / 1000 % 100_000_000).toInt())

        /** The folder the dashcam stand-in uses as its card once a test sets rescue.dashcam.card to it. */
        val card: File = createTempDir("card")

        /**
         * Lazy, so the gateway starts once per JVM, and the properties are set before any app code
         * reads them.
         */
        val server: GatewayServer by lazy {
            GatewayServer(File(System.getProperty("rescue.seed")), card).also {
                val url = it.start()
                System.setProperty("rescue.gateway", url)
                System.setProperty("rescue.wechat.api", url + "wechat")
                System.setProperty("rescue.dashcam", url + "dashcam")
            }
        }

        /** A mobile number no test used before. */
        fun newMobile() = "13" + numbers.incrementAndGet().toString().padStart(9, '0')
    }

    val app: App get() = RuntimeEnvironment.getApplication() as App

    private val alive = mutableListOf<Activity>()

    private val screens = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, state: Bundle?) { alive += activity }
        override fun onActivityDestroyed(activity: Activity) { alive -= activity }
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
    }

    @Before
    fun signedOut() {
        // Touches the lazy gateway so it is running and the properties are set before the test
        // starts.
        server
        app.registerActivityLifecycleCallbacks(screens)
        UserStore.clear()
        System.clearProperty("rescue.dashcam.card")
    }

    /** Screens left open would go on working (timers, push listeners) into the next test. */
    @After
    fun closeScreens() {
        val host = ShadowInstrumentation.getInstrumentation()
        // Loops over a copy, because destroying a screen removes it from alive through the
        // lifecycle callback.
        alive.toList().forEach {
            // Each step is wrapped on its own, so a screen already paused or destroyed does not
            // stop the rest.
            runCatching { host.callActivityOnPause(it) }
            runCatching { host.callActivityOnStop(it) }
            runCatching { host.callActivityOnDestroy(it) }
        }
    }

    /** Signs up a new user through the app's own network layer, and keeps its token, user and bindings. */
    fun signUp(mobile: String = newMobile(), password: String = "secret1"): Pair<UserInfo, Binding> = runBlocking {
        RescueService.sendSignupCode(mobile).wait()
        // The gateway must have recorded a code for this mobile; the send above makes sure of
        // that.
        RescueService.getAndSaveUserInfo(RescueService.signup(mobile, password, server.smsCode(mobile)!!))
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent ?: Intent(app, type)).setup().get()

    /** Runs the main looper, while the network and worker threads go on, until done() holds. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            // idleFor moves Robolectric's clock on so posted and delayed main-thread work runs;
            // the sleep gives the other threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** The next activity the app started, waiting for it. */
    fun nextStarted(): Intent {
        var next: Intent? = null
        // nextStartedActivity takes the intent off the queue, so each call returns a different
        // one.
        waitFor { shadowOf(app).nextStartedActivity.also { next = it } != null }
        return next!!
    }

    fun latestToast(): String? = ShadowToast.getTextOfLatestToast()
}
