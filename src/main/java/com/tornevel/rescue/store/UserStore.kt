/*
 * Keeps the session tokens, user info, binding and a few app flags as properties delegated to
 * Preference, each under a fixed key with a default. UserInfo and Binding are stored as JSON
 * strings: the save methods write them with Gson and the load methods parse them back. Saving
 * either one stamps updateTime, which cacheTimeout compares against the clock.
 */
package com.tornevel.rescue.store

import com.google.gson.Gson
import com.tornevel.rescue.App
import com.tornevel.rescue.network.rescue.Binding
import com.tornevel.rescue.network.rescue.TokenResponse
import com.tornevel.rescue.network.rescue.UserInfo

object UserStore {
    private var context: App = App.getInstance()

    private var accessToken by Preference(context, "accessToken", "")
    private var refreshToken by Preference(context, "refreshToken", "")
    private var userInfo by Preference(context, "userInfo", "{}")
    private var binding by Preference(context, "binding", "{}")
    private var firstTimeToApp by Preference(context, "firstTimeToApp", true)
    private var supportVideo by Preference(context, "supportVideo", false)
    /**
     * Stays 0 until the first saveUserInfo or saveBinding, so cacheTimeout is true before any
     * save. clear does not reset it.
     */
    private var updateTime by Preference(context, "updateTime", 0L)

    fun clear() {
        accessToken = ""
        refreshToken = ""
        userInfo = "{}"
        binding = "{}"
        firstTimeToApp = true
        supportVideo = false
    }

    fun loadSupportVideo() = supportVideo

    fun loadAccessToken() = accessToken

    fun loadRefreshToken() = refreshToken

    /**
     * Gson parses the "{}" default into a UserInfo with no fields set, not into null.
     */
    fun loadUserInfo() = Gson().fromJson(userInfo, UserInfo::class.java)

    fun loadBinding() = Gson().fromJson(binding, Binding::class.java)

    fun saveToken(tokenResponse: TokenResponse) {
        accessToken = tokenResponse.accessToken
        refreshToken = tokenResponse.refreshToken
    }

    fun saveUserInfo(userInfo: UserInfo) {
        this.userInfo = Gson().toJson(userInfo)
        updateTime = System.currentTimeMillis()
    }

    fun saveBinding(binding: Binding) {
        this.binding = Gson().toJson(binding)
        updateTime = System.currentTimeMillis()
    }

    fun isFirstTimeToApp() = firstTimeToApp

    fun setNotFirstTimeToApp() {
        firstTimeToApp = false
    }

    fun saveSupportVideo(supportVideo: Boolean) {
        this.supportVideo = supportVideo
    }

    /**
     * Two hours is 2 × 3600 × 1000 = 7,200,000 ms. The result is true only once strictly more time
     * than that has passed since updateTime.
     */
    fun cacheTimeout(): Boolean {
        return System.currentTimeMillis() - updateTime > 2 * 3600 * 1000
    }
}
