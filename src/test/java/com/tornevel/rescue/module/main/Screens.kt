package com.tornevel.rescue.module.main

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.textfield.TextInputLayout
import com.tornevel.rescue.AppTest
import org.junit.Assert.assertEquals
import org.robolectric.shadows.ShadowDialog

/** The next screen the app opened in its own package (WeChat's screens are left out). */
fun AppTest.nextOwn(): Intent {
    var next = nextStarted()
    // Skips intents with no component or another package's component, until one of the app's own
    // turns up.
    while (next.component?.packageName != app.packageName) next = nextStarted()
    return next
}

/**
 * Compares class names, so the intent's component must be set.
 */
fun assertOpens(type: Class<out Activity>, next: Intent) = assertEquals(type.name, next.component!!.className)

fun Activity.type(id: Int, text: String?) = findViewById<EditText>(id).setText(text)

fun Activity.click(id: Int) = findViewById<View>(id).performClick()

fun Activity.textOf(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.errorOf(id: Int) = findViewById<TextInputLayout>(id).error?.toString()

/** Lets the app run for [ms] while the server answers: for checks that nothing (more) happened. */
fun AppTest.settle(ms: Long = 1000) {
    val end = System.currentTimeMillis() + ms
    // Waits on the clock instead of sleeping, so the app and server answers keep running
    // meanwhile.
    waitFor { System.currentTimeMillis() > end }
}

/** The shown MaterialDialog with this title (other dialogs, e.g. the E-Call activation offer, may be on top). */
fun dialogTitled(title: String) = ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>()
    .last { it.isShowing && it.titleView.text.toString() == title }
