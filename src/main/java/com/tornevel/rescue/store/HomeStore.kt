/*
 * Persists one HomeInfo as a JSON string that load parses back.
 */
package com.tornevel.rescue.store

import com.google.gson.Gson
import com.tornevel.rescue.App
import com.tornevel.rescue.network.rescue.HomeInfo

object HomeStore {

    private val context = App.getInstance()

    private var homeInfoString by Preference(context, "homeInfo", "{}")

    fun save(homeInfo: HomeInfo) {
        // Clears latestTripDetail on the caller's own object before serializing, so it is never
        // stored.
        homeInfo.latestTripDetail = null
        homeInfoString = Gson().toJson(homeInfo)
    }

    fun load() = Gson().fromJson(homeInfoString, HomeInfo::class.java)
}
