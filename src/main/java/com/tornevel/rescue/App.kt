package com.tornevel.rescue

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.baidu.ocr.sdk.OCR
import com.igexin.sdk.PushManager
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tornevel.rescue.extension.debug
import com.tornevel.rescue.extension.initAccessTokenWithAkSk
import com.tornevel.rescue.module.login.EntryActivity
import com.tornevel.rescue.module.main.MainActivity
import com.tornevel.rescue.network.rescue.TokenResponse
import com.tornevel.rescue.service.push.PushIntentService
import com.tornevel.rescue.service.push.PushService
import com.tornevel.rescue.store.UserStore
import com.tornevel.rescue.wxapi.WxInfo
import com.uuzuche.lib_zxing.activity.ZXingLibrary
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import timber.log.Timber

/**
 * Companion members read instance, so none of them may run before onCreate has set it.
 */
class App : Application() {

    /**
     * Binds the push client id to the logged-in user on the server once both are known; a sign-out
     * puts a fresh one in its place for the next user.
     */
    private var watcher = Watcher(this)

    /**
     * The client id the push SDK handed over, which the next user's Watcher starts with.
     */
    private var pushClientId: String? = null

    /**
     * Activities alive now, oldest first, kept through BaseActivity's push and pop.
     */
    private val activities = mutableListOf<Activity>()

    override fun onCreate() {
        super.onCreate()
        // Set first, so the companion's members work for everything onCreate starts after this.
        instance = this
        debug { Timber.plant(Timber.DebugTree()) }
        ZXingLibrary.initDisplayOpinion(this)
        // wxapi is lateinit, so wechatLogin before this line throws.
        wxapi = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID, false).apply { registerApp(WECHAT_APP_ID) }
    }

    fun push(activity: Activity) {
        activities.add(activity)
    }

    fun pop(activity: Activity) {
        activities.remove(activity)
    }

    /**
     * Starts the push SDK, which then hands its client id to PushIntentService. Calling it again
     * changes nothing.
     */
    fun initSdks() {
        PushManager.getInstance().initialize(this, PushService::class.java)
        PushManager.getInstance().registerPushIntentService(this, PushIntentService::class.java)
    }

    fun pushActive(clientId: String) {
        pushClientId = clientId
        // A CompletableDeferred keeps only its first value, so a later client id is not sent for
        // this Watcher; pushClientId still holds the latest one for the next Watcher.
        watcher.pushIdCompletable.complete(clientId)
    }

    fun userIdActive(userId: String) {
        // The first user id wins for this Watcher; binding another user needs a sign-out, which
        // installs a fresh Watcher.
        watcher.userIdCompletable.complete(userId)
    }

    /**
     * The OCR client once its access token is granted, or null when that fails.
     */
    fun getOcr(): Deferred<OCR?> = GlobalScope.async {
        val ocr = OCR.getInstance(this@App)
        // A null token result gives null rather than the client.
        ocr.initAccessTokenWithAkSk(this@App, OCR_API_KEY, OCR_SECRET_KEY).await()?.let { ocr }
    }

    companion object {
        private const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"
        private const val WECHAT_APP_SECRET = "YOUR_WECHAT_APP_SECRET"
        private const val OCR_API_KEY = "YOUR_OCR_API_KEY"
        private const val OCR_SECRET_KEY = "YOUR_OCR_SECRET_KEY"

        private lateinit var instance: App
        private val mainHandler = Handler(Looper.getMainLooper())
        /**
         * Copy-on-write, so a listener may add or remove listeners while notifyPushEvent is
         * looping.
         */
        private val pushListeners = CopyOnWriteArrayList<() -> Unit>()
        private var wechatDeferred: CompletableDeferred<WxInfo?>? = null

        lateinit var wxapi: IWXAPI

        @JvmStatic
        fun getInstance() = instance

        val accessToken: String
            get() = UserStore.loadAccessToken()

        val refreshToken: String
            get() = UserStore.loadRefreshToken()

        /**
         * An empty stored access token counts as signed out.
         */
        fun hasLogin() = UserStore.loadAccessToken().isNotEmpty()

        fun saveToken(token: TokenResponse) = UserStore.saveToken(token)

        /**
         * Forgets the user, closes every screen and opens the entry screen. Any thread may call it.
         */
        fun signout() {
            UserStore.clear()
            // The new Watcher starts with the known push client id, so only the next user id is
            // needed to bind them.
            instance.watcher = Watcher(instance).apply { instance.pushClientId?.let(pushIdCompletable::complete) }
            mainHandler.post {
                // Loops over a copy, since a finishing screen removes itself from the list through
                // pop.
                instance.activities.toList().forEach { it.finish() }
                // NEW_TASK is needed when starting from the application context; CLEAR_TASK drops
                // whatever back stack is left.
                instance.startActivity(Intent(instance, EntryActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            }
        }

        fun toast(msg: String) {
            mainHandler.post { Toast.makeText(instance, msg, Toast.LENGTH_SHORT).show() }
        }

        fun addPushListener(listener: () -> Unit) {
            pushListeners.add(listener)
        }

        fun removePushListener(listener: () -> Unit) {
            pushListeners.remove(listener)
        }

        fun notifyPushEvent() {
            pushListeners.forEach { it() }
        }

        /**
         * Opens the main screen, which asks whether the user is the one riding.
         */
        fun notifyVehicleStart(fenceId: String) {
            mainHandler.post {
                // The newest open screen starts it, or the application when no screen is open.
                MainActivity.startForVehicleStartEvent(instance.activities.lastOrNull() ?: instance, fenceId)
            }
        }

        /**
         * Asks WeChat to sign the user in; its answer reaches getWechatUserInfo through
         * WXEntryActivity. Completes with null when WeChat is missing or refuses the request.
         */
        fun wechatLogin(deferred: CompletableDeferred<WxInfo?>) {
            // Only the most recent request's deferred receives WeChat's answer.
            wechatDeferred = deferred
            val req = SendAuth.Req().apply {
                scope = "snsapi_userinfo"
                state = "rescue"
            }
            // sendReq is not tried when WeChat is not installed.
            if (!wxapi.isWXAppInstalled || !wxapi.sendReq(req)) {
                deferred.complete(null)
            }
        }

        /**
         * Exchanges WeChat's auth code for the user's union id, nickname and avatar at WeChat's
         * sign-in service, and completes the pending login with them, or with null on failure.
         */
        fun getWechatUserInfo(code: String) {
            // With no pending login the code is ignored.
            val deferred = wechatDeferred ?: return
            GlobalScope.launch(Dispatchers.IO) {
                // Any failure, such as a JSON field missing from either answer, completes the
                // login with null.
                deferred.complete(try {
                    // Tests point rescue.wechat.api at their local gateway; otherwise WeChat's
                    // public API is used.
                    val api = System.getProperty("rescue.wechat.api", "https://api.weixin.qq.com")
                    val token = getJson("$api/sns/oauth2/access_token?appid=$WECHAT_APP_ID" +
                            "&secret=$WECHAT_APP_SECRET&code=$code&grant_type=authorization_code")
                    val user = getJson("$api/sns/userinfo?access_token=${token.getString("access_token")}" +
                            "&openid=${token.getString("openid")}")
                    WxInfo(user.getString("unionid"), user.getString("nickname"), user.getString("headimgurl"))
                } catch (e: Exception) {
                    Timber.i("wechat user info failed: $e")
                    null
                })
            }
        }

        /**
         * Ends the pending sign-in without a user (WeChat answered with a cancel or a denial).
         */
        fun cancelWechatLogin() {
            wechatDeferred?.complete(null)
        }

        /**
         * Blocks the calling thread, so it is only called from Dispatchers.IO. The HTTP status is
         * not checked; only the JSON fields decide success.
         */
        private fun getJson(url: String) = OkHttpClient().newCall(Request.Builder().url(url).build())
            .execute().use { JSONObject(it.body!!.string()) }
    }
}
