package com.tornevel.rescue.extension

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

// Reuses a restored fragment of type T when a saved state exists, otherwise creates a new one.
inline fun <reified T : Fragment> FragmentActivity.generateFragment(bundle: Bundle?): T {
    return if (bundle == null) {
        // Needs T to have a public no-argument constructor.
        T::class.java.newInstance()
    } else {
        // The first restored fragment of type T wins; without a match a new instance is created.
        supportFragmentManager.fragments.firstOrNull { it is T }?.let { it as T }
                ?: T::class.java.newInstance()
    }
}
