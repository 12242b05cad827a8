/*
 * Persists a flag that reads true until setNotFirstTimeToApp clears it for good.
 */
package com.tornevel.rescue.store

import com.tornevel.rescue.App

object FirstTimeStore {

    private val context = App.getInstance()

    private var firstTimeToApp by Preference(context, "firstTimeToApp", true)

    fun isFirstTimeToApp() = firstTimeToApp

    fun setNotFirstTimeToApp() {
        firstTimeToApp = false
    }
}
