package com.tornevel.rescue.module.me

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.tornevel.rescue.module.login.EntryActivity
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs the screen this activity started for a result (camera, picker, cropper, liveness) and hands its answer back. */
fun Activity.answerNextForResult() {
    // Polls up to 200 times, 50 ms of looper time each (about 10 s), until a for-result start is
    // queued; the !! below fails if none comes.
    repeat(200) { if (shadowOf(this).peekNextStartedActivityForResult() == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
    val asked = shadowOf(this).nextStartedActivityForResult!!
    // A for-result start is also recorded as a plain start; it is dropped here so a later
    // nextStarted() returns the following screen, not this one.
    if (shadowOf(this).peekNextStartedActivity()?.filterEquals(asked.intent) == true) shadowOf(this).nextStartedActivity
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(asked.intent.component!!.className) as Class<Activity>
    // Only created: the screen must set its result during onCreate, since the result is read right
    // after.
    val screen = Robolectric.buildActivity(type, asked.intent).create().get()
    shadowOf(this).receiveResult(asked.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
}

/** Lets the app run for [ms] while the server answers: for checks that nothing happened. */
fun settle(ms: Long = 1000) {
    // Bounded by the wall clock: idleFor advances the looper's clock, while the sleep gives real
    // network threads time to answer.
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

/** Taps the positive button of the MaterialDialog on top. */
fun confirmDialog() = (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()

/** A PNG of stripes: pictures with other [stripes] counts do not look alike to the face match. */
fun picture(file: File, stripes: Int = 2, width: Int = 64): File {
    val img = BufferedImage(width, 64, BufferedImage.TYPE_INT_RGB)
    // The band is x * stripes / width: with 2 stripes and width 64, x 0 to 31 is dark and x 32 to
    // 63 is light.
    for (y in 0 until 64) for (x in 0 until width) img.setRGB(x, y, if (x * stripes / width % 2 == 0) 0x202020 else 0xE0E0E0)
    ImageIO.write(img, "png", file)
    return file
}

fun assertEntry(next: Intent) = assertEquals(EntryActivity::class.java.name, next.component!!.className)
