/*
 * Acts as a Kotlin property delegate that stores one value under its own key in a shared private
 * SharedPreferences file. Reads pick a branch by the runtime type of the default, and writes pick
 * one by the type of the new value. Doubles pass through a String because SharedPreferences has no
 * double type.
 */
package com.tornevel.rescue.store

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class Preference<T>(
    val context: Application,
    val name: String,
    val default: T
) : ReadWriteProperty<Any?, T> {

    /**
     * Every delegate opens this same file name, so keys must differ across stores.
     */
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(
            "Transbit-Student",
            Context.MODE_PRIVATE
        )
    }

    /**
     * A null default, or a default of any other type, matches no branch and throws.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T =
        when (default) {
            is Long -> prefs.getLong(name, 0)
            is String -> prefs.getString(name, default)
            is Float -> prefs.getFloat(name, default)
            is Int -> prefs.getInt(name, default)
            is Boolean -> prefs.getBoolean(name, default)
            is Double -> prefs.getString(name, default.toString())?.toDoubleOrNull() ?: 0
            else -> throw IllegalArgumentException("This type can't be saved into Preferences")
        } as T

    /**
     * commit writes synchronously before returning.
     */
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        when (value) {
            is Long -> prefs.edit().putLong(name, value)
            is String -> prefs.edit().putString(name, value)
            is Float -> prefs.edit().putFloat(name, value)
            is Int -> prefs.edit().putInt(name, value)
            is Boolean -> prefs.edit().putBoolean(name, value)
            is Double -> prefs.edit().putString(name, value.toString())
            else -> throw IllegalArgumentException("This type can't be saved into Preferences")
        }.commit()
    }
}
