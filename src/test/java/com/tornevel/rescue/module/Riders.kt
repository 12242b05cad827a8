package com.tornevel.rescue.module

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.network.rescue.Binding
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.network.wait
import com.tornevel.rescue.store.UserStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * A signed-up rider with one vehicle (model 1001, a fence model), set up through the app's own network
 * layer: optionally certified, with a bound device and with E-Call activated. The binding is stored.
 */
fun AppTest.rider(verified: Boolean = true, device: Boolean = true, ecall: Boolean = false): Binding = runBlocking {
    // Plate and serial come from the tail of this mobile, so riders with different mobiles differ:
    // a mobile ending 012345 gives plate suffix 12345 and serial S012345.
    val mobile = signUp().first.mobile
    val plate = "粤A" + mobile.takeLast(5)
    var vehicle = RescueService.createVehicle("1001", plate).wait()
    if (verified) {
        val card = File.createTempFile("card", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The drive card is uploaded first, because certification takes the URL it returns. The
        // vehicle is replaced so later steps use the certified one.
        vehicle = RescueService.verifyVehicle(vehicle.vehicleId, RescueService.uploadDriveCard(card).wait().url, 1).wait()
    }
    // The serial built here is built the same way again for E-Call activation, so the two always
    // match.
    if (device) RescueService.bindDevice("S" + mobile.takeLast(6), "HW" + mobile, vehicle.vehicleId).wait()
    if (ecall) RescueService.activeEcall(vehicle.vehicleId, "张三", mobile, "李四", "13900000000", "朋友", "S" + mobile.takeLast(6), plate).wait()
    // The binding is read back after every step and saved, so screens start from the server's
    // current state.
    serverBinding().also { UserStore.saveBinding(it) }
}

/** The rider's binding as the server holds it now. */
fun serverBinding(): Binding = runBlocking { RescueService.getBindings().wait() }

/**
 * Runs the screen [caller] started for a result, as Android would: [use] acts on it, and once it has
 * finished its result goes back to the caller.
 */
fun AppTest.forResult(caller: Activity, use: (Activity) -> Unit = {}): Activity {
    var request: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
    // Robolectric lists every start here, plain ones with request code -1: those are passed over.
    waitFor { shadowOf(caller).nextStartedActivityForResult.also { request = it }?.let { it.requestCode >= 0 } == true }
    // Drains the app's queue of started screens up to this request, so a later nextStarted() does
    // not return it again. It stops on a match or on an empty queue.
    while (shadowOf(app).nextStartedActivity?.filterEquals(request!!.intent) == false) continue
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(request!!.intent.component!!.className) as Class<Activity>
    // The screen is built from the request's own intent, so it sees the extras the caller sent.
    val screen = Robolectric.buildActivity(type, request!!.intent).setup().get()
    use(screen)
    waitFor { screen.isFinishing }
    // The result code and data are read only once the screen has finished.
    shadowOf(caller).receiveResult(request!!.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    return screen
}

/** The texts the user sees under [view] (edit fields left out). */
fun texts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    // EditText is a TextView, so it must be tested before the TextView case.
    view is EditText -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Taps the shown text [text] under [view] (the clickable view that holds it). */
fun tap(view: View, text: String) {
    fun find(v: View): View? = when {
        !v.isShown -> null
        // Edit fields never match. The first match in depth-first order wins.
        v is TextView && v !is EditText && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    var target: View = find(view) ?: error("no \"$text\" in ${texts(view)}")
    // With no clickable ancestor, this cast fails once the parent is no longer a View.
    while (!target.isClickable) target = target.parent as View
    target.performClick()
}

fun Activity.tap(text: String) = tap(window.decorView, text)

/** Waits for the text [text] on the screen, then taps it. */
fun AppTest.tapWhenShown(screen: Activity, text: String) {
    // The text may come from a load that ends after the screen starts.
    waitFor { text in texts(screen.window.decorView) }
    screen.tap(text)
}

/** Picks [brand], then [series], then [model] on the chooser screens [caller] opened. */
fun AppTest.chooseModel(caller: Activity, brand: String, series: String, model: String) = forResult(caller) { brands ->
    tapWhenShown(brands, brand)
    // Each chooser opens the next one for a result. The inner result is delivered before the outer
    // screen is waited on to finish.
    forResult(brands) { serieses ->
        tapWhenShown(serieses, series)
        forResult(serieses) { models -> tapWhenShown(models, model) }
    }
}

/** Touches the end of [field], which opens the plate keyboard, and types [text] on its keys. */
fun Activity.typePlate(field: EditText, text: String) {
    // The touch lands at the end of the field, at mid height: a 300×60 field is touched at (299,
    // 30).
    field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, field.width - 1f, field.height / 2f, 0))
    // Each character is tapped as its own key label.
    text.forEach { tap(it.toString()) }
}

/** The screen the app opened next, which must be a [type], running. */
fun <T : Activity> AppTest.opened(type: Class<T>): T {
    val intent = nextStarted()
    assertEquals(type.name, intent.component!!.className)
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** Fills edit fields of [screen]: id to text. */
fun fill(screen: Activity, vararg fields: Pair<Int, String>) = fields.forEach { (id, value) -> screen.findViewById<EditText>(id).setText(value) }
