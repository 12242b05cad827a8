/*
 * Inline helpers that run a block conditionally: on API 21 or higher, in debug builds, or with
 * exceptions discarded.
 */
package com.tornevel.rescue.extension

import android.os.Build

import com.tornevel.rescue.BuildConfig

inline fun support5(block: () -> Unit) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        block.invoke()
    }
}

@Suppress("NOTHING_TO_INLINE")
inline fun safely(block: () -> Unit) {
    // Errors are not Exceptions, so they still propagate.
    try {
        block.invoke()
    } catch (ignored: Exception) {
    }
}

// Runs the block only in debug builds.
inline fun debug(block: () -> Unit) {
    if (BuildConfig.DEBUG) {
        block.invoke()
    }
}
