/*
 * Caches trip date lists per vehicle and month, kept in memory and mirrored to preferences as a
 * JSON array.
 */
package com.tornevel.rescue.store

import com.google.gson.Gson
import com.tornevel.rescue.App

object TripDateStore {

    private val context = App.getInstance()

    private var tripDatesString by Preference(context, "tripDates", "[]")

    /**
     * Parsed once, when the object is first used; afterwards lookups read only this list, never
     * the preference.
     */
    private val tripDates = Gson().fromJson(tripDatesString, Array<CachedTripDate>::class.java).toMutableList()

    /**
     * Returns null when no entry matches.
     */
    fun loadTripDates(vehicleId: String, month: String) =
            tripDates.firstOrNull { it.vehicleId == vehicleId && it.yearMonth == month }

    fun saveTripDates(vehicleId: String, month: String, dates: List<String>) {
        // Replaces the entry of the same vehicle and month, so lookups return the latest dates.
        tripDates.removeAll { it.vehicleId == vehicleId && it.yearMonth == month }
        tripDates.add(CachedTripDate(vehicleId, month, dates))
        // Rewrites the whole array on every save.
        tripDatesString = Gson().toJson(tripDates)
    }

    data class CachedTripDate(
            val vehicleId: String,
            val yearMonth: String,
            val dates: List<String>
    )
}
