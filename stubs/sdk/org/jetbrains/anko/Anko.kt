// Stand-in for Anko (org.jetbrains.anko): the extension functions and properties this project calls.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.widget.ImageView
import org.jetbrains.anko.internals.AnkoInternals

/** Starts activity [T] with an Intent carrying [params] as extras. */
inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivity(this, T::class.java, params)

/** Starts activity [T] for a result under [requestCode], with [params] as extras. */
inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivityForResult(this, T::class.java, requestCode, params)

/** Converts [value] density-independent pixels to pixels for this context's screen. */
fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

/** Write-only: sets the image from a drawable resource id. */
var ImageView.imageResource: Int
    get() = throw UnsupportedOperationException("imageResource has no getter")
    set(value) = setImageResource(value)
