/*
 * Checks how WebViewActivity opens, loads and closes pages, driving its WebView through
 * Robolectric's shadow. The open helper runs a launch action, then starts the activity with the
 * intent that action fired. The tests cover the agreement page with the app bar, the green
 * traveler page closed from its JavaScript bridge, and error display plus back-key history on the
 * privacy page.
 */
package com.tornevel.rescue.ui

import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import com.tornevel.rescue.module.me.AboutUsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WebViewActivityTest : AppTest() {

    private val WebViewActivity.web get() = findViewById<WebView>(R.id.webView)

    private fun open(start: () -> Unit): WebViewActivity {
        start()
        // The launch action must fire its intent inside start() before nextStarted reads it.
        return start(WebViewActivity::class.java, nextStarted())
    }

    /** Job 9: the agreement opens from About us with the app's own bar, which closes it. */
    @Test
    fun agreementFromAboutUs() {
        val about = start(AboutUsActivity::class.java)
        val page = open { about.findViewById<View>(R.id.agreementTv).performClick() }
        assertEquals("http://terms.example/app/", shadowOf(page.web).lastLoadedUrl)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.toolbar).visibility)
        page.findViewById<View>(R.id.tv_back).performClick()
        assertTrue(page.isFinishing)
    }

    /** The green traveler page has no app bar and closes through window.silhorsejs.closePage(). */
    @Test
    fun greenTravelerClosesThroughItsBridge() {
        // The property holds the gateway base, so this URL has the shape Backend returns for
        // 1/greentraveler/url, without its query.
        val url = System.getProperty("rescue.gateway") + "web/greentraveler"
        val page = open { WebViewActivity.startGreenTraveler(start(AboutUsActivity::class.java), url) }
        assertEquals(url, shadowOf(page.web).lastLoadedUrl)
        assertEquals(View.GONE, page.findViewById<View>(R.id.toolbar).visibility)
        val bridge = shadowOf(page.web).getJavascriptInterface("silhorsejs")
        // isAccessible lets the reflective call reach closePage even when the bridge class is not
        // public.
        bridge.javaClass.getMethod("closePage").apply { isAccessible = true }.invoke(bridge)
        assertTrue(page.isFinishing)
    }

    /** A failed image keeps the page, a failed load shows the error text; back walks the page history before closing. */
    @Test
    fun loadErrorAndBackThroughHistory() {
        val page = open { WebViewActivity.startPrivacy(start(AboutUsActivity::class.java)) }
        assertEquals("http://terms.example/app/privacy.html", shadowOf(page.web).lastLoadedUrl)
        val client = shadowOf(page.web).webViewClient
        client.onPageStarted(page.web, "http://terms.example/app/privacy.html", null)
        // isForMainFrame is false, so this reports a failed sub-resource such as an image; the
        // WebView must stay visible after onPageFinished.
        client.onReceivedError(page.web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("http://terms.example/app/logo.png")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, null)
        client.onPageFinished(page.web, "http://terms.example/app/privacy.html")
        assertEquals(View.VISIBLE, page.web.visibility)
        client.onPageStarted(page.web, "http://terms.example/app/privacy.html", null)
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, and this older overload reports only main-page
        // failures, so the error text must replace the page.
        client.onReceivedError(page.web, -2, "host not found", "http://terms.example/app/privacy.html")
        client.onPageFinished(page.web, "http://terms.example/app/privacy.html")
        assertEquals("加载错误，请点击屏幕重试", page.findViewById<TextView>(R.id.errorTv).text)
        assertEquals(View.GONE, page.web.visibility)

        // With history present, back must call goBack once and keep the activity open; without
        // history, the same key finishes it.
        shadowOf(page.web).setCanGoBack(true)
        page.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(1, shadowOf(page.web).goBackInvocations)
        assertFalse(page.isFinishing)
        shadowOf(page.web).setCanGoBack(false)
        page.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(page.isFinishing)
    }
}
