/*
 * Hosts a WebView inside a card that is inflated into the given parent, and switches between a
 * progress bar, the page and an error text as loads start, finish or fail. Page navigations are
 * filtered in the WebViewClient: the weixin and alipay schemes are handed to other apps through
 * ACTION_VIEW, other non-http links are dropped, and wx.tenpay.com pages are loaded with a Referer
 * built from the redirect_url of an earlier checkmweb URL. The loadFailed flag is shared state:
 * setError sets it, loadUrl and reload clear it, and onPageFinished reveals the page only while it
 * is clear. Page scripts can reach the listener through the silhorsejs bridge.
 */
package com.tornevel.rescue.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.extension.isVideoLink
import kotlinx.android.synthetic.main.web_view.view.*
import org.json.JSONObject
import timber.log.Timber

/**
 * 用于显示网页的卡片
 */
class WebCardView(var context: Context, var parent: ViewGroup) {
    /**
     * Set by setError and cleared only by loadUrl and reload, so a failed page stays hidden even
     * after onPageFinished fires for it.
     */
    var loadFailed = false
    var view: View

    /**
     * 标记4.4.3/4.4.4的手机第一次加载微信H5支付的url。
     */
    var firstVisitWXH5PayUrl = false

    /**
     * Scheme and host taken from the redirect_url of the last checkmweb URL seen; null until then,
     * or when that URL cannot be parsed.
     */
    var payHost: String? = null
    private var webViewListener: OnWebViewListener? = null

    init {
        // Inflated without a root, so the layout params come from parent.addView below.
        view = LayoutInflater.from(context).inflate(R.layout.web_view, null, false)
        firstVisitWXH5PayUrl = true
        initWebView()
        parent.addView(view)
    }

    @SuppressLint("JavascriptInterface", "SetJavaScriptEnabled")
    private fun initWebView() {
        view.apply {
            webView.settings.apply {
                //设置是否允许执行JS脚本
                javaScriptEnabled = true
                //设置是否自动加载图片
                loadsImagesAutomatically = true
                //设置是否允许DOM存储
                domStorageEnabled = true
                //设置是否允许定位
                setGeolocationEnabled(true)
                //设置可以访问文件
                allowFileAccess = true
                //设置缓存
                cacheMode = WebSettings.LOAD_DEFAULT
                // 设置支持https和http共存
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                }
            }

            webView.webViewClient = object : WebViewClient() {

                override fun onPageStarted(view: WebView?, url: String?,favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    loadingProgressBar.visibility = View.VISIBLE
                    errorTv.visibility = View.GONE
                }

                // The default implementation cancels the request, so the page fails and the error
                // text is shown.
                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    super.onReceivedSslError(view, handler, error)
                    setError("")
                }

                override fun onReceivedError(webView: WebView?, request: WebResourceRequest?,error: WebResourceError?) {
                    super.onReceivedError(webView, request, error)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        val requestUrl = request?.url?.toString()
                        // Failed video requests, and those of a page's images or scripts, are
                        // ignored so they do not replace the whole page with the error text.
                        if (request?.isForMainFrame == false || (requestUrl != null && requestUrl.isVideoLink())) {
                            return
                        }
                        this@WebCardView.setError("")
                    }
                }

                // The variant with an error code, which older Android versions call; every error
                // it receives replaces the page with the error text.
                override fun onReceivedError(webView: WebView?, errorCode: Int, description: String?,failingUrl: String?) {
                    super.onReceivedError(webView, errorCode, description, failingUrl)
                    setError("")
                }

                override fun onPageFinished(wv: WebView?, url: String?) {
                    super.onPageFinished(wv, url)
                    if (!loadFailed) {
                        this@WebCardView.view.loadingProgressBar.visibility = View.GONE
                        this@WebCardView.view.errorTv.visibility = View.GONE
                        this@WebCardView.view.webView.visibility = View.VISIBLE
                    }
                }

                override fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean {
                    Timber.i("webViewUrl: $url")

                    if (url == null) {
                        return false
                    }

                    //url缓存支付地址的主机名
                    if (isPayInfoUrl(url)) {
                        payHost = getPayHostFromUrl(url)
                    }

                    // 支持微信
                    if (url.startsWith("weixin://")) {
                        try {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } catch (e: java.lang.Exception) {
                            App.toast("该手机没有安装微信")
                        }
                        return true
                    }

                    // 支持支付宝
                    if (url.startsWith("alipays://") || url.startsWith("alipay")) {
                        try {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } catch (e: java.lang.Exception) {
                        }
                        return true
                    }

                    // Any other non-web scheme is consumed here so the WebView does not try to
                    // load it.
                    if (!url.startsWith("http") && !url.startsWith("https")) {
                        return true
                    }

                    if (url.contains("wx.tenpay.com")) {
                        val mHeaders = HashMap<String, String>()

                        //referer使用缓存的支付地址主机名
                        var refererUrl = payHost ?: ""
                        // RELEASE is compared as an exact string, so only these two versions take
                        // the script redirect.
                        if (Build.VERSION.RELEASE == "4.4.3" || Build.VERSION.RELEASE == "4.4.4") {
                            if (firstVisitWXH5PayUrl) {
                                // The first visit loads a tiny page whose base URL is the referer
                                // and whose script navigates to the payment URL. JSONObject.quote
                                // turns the URL into a quoted, escaped JS string. That navigation
                                // comes back through this method with the flag now false, so the
                                // WebView then loads it normally.
                                webView?.loadDataWithBaseURL(refererUrl, "<script>window.location.href=${JSONObject.quote(url)};</script>", "text/html", "utf-8", null)
                                firstVisitWXH5PayUrl = false
                            }
                            return false

                        } else {
                            mHeaders["Referer"] = refererUrl
                            // Loading the URL again with the header and returning true cancels the
                            // original navigation, which had no Referer.
                            webView?.loadUrl(url, mHeaders)
                            return true
                        }
                    }
                    return false
                }

                override fun shouldOverrideUrlLoading(webView: WebView?, request: WebResourceRequest?): Boolean {
                    // The default implementation forwards to the String overload above, so newer
                    // Android versions go through the same filtering.
                    return super.shouldOverrideUrlLoading(webView, request)
                }
            }
            webView.webChromeClient = object : WebChromeClient() {
                override fun onReceivedTitle(webView: WebView?, title: String?) {
                    super.onReceivedTitle(webView, title)
                    title?.let {
                        webViewListener?.onReceiveTitle(it)
                    }
                }

                override fun onProgressChanged(web: WebView, progress: Int) {
                    super.onProgressChanged(web, progress)
                }
            }
            // Page scripts call silhorsejs.closePage(); bridge methods run on a WebView background
            // thread, not the main thread.
            webView.addJavascriptInterface(TornevelJs(), "silhorsejs")
        }
    }

    private inner class TornevelJs {
        @JavascriptInterface
        fun closePage() {
            webViewListener?.onClosePage()
        }
    }

    public interface OnWebViewListener {
        fun onReceiveTitle(title: String)

        fun onClosePage()
    }

    fun setWebViewListener(listener: OnWebViewListener) {
        webViewListener = listener
    }

    /**
     * Every caller in this class passes an empty string, so the default retry message is shown.
     */
    internal fun setError(error: String) {
        view.apply {
            loadFailed = true
            loadingProgressBar.visibility = View.GONE
            errorTv.visibility = View.VISIBLE
            webView.visibility = View.GONE
            errorTv.text = if (error.isEmpty()) "加载错误，请点击屏幕重试" else error
        }
    }

    fun loadUrl(url: String) {
        // An empty URL is ignored and leaves loadFailed and the current page as they are.
        if(url.isEmpty()){
            return
        }
        loadFailed = false
        view.webView.loadUrl(url)
    }

    val webView: WebView get() {
        return view.webView
    }

    fun reload() {
        loadFailed = false
        view.webView.reload()
    }

    fun isTop(): Boolean {
        // Checks the scroll offset of the inflated root view, not the WebView's own content
        // scroll.
        return view.scrollY == 0
    }

    /**
     * 判断url是否微信支付回调url
     */
    internal fun isPayInfoUrl(url: String): Boolean {
        return url.startsWith(PAY_INFO_URL_START)
    }

    /**
     * 从url中得到主机地址
     */
    internal fun getPayHostFromUrl(url: String): String? {
        // Splits on ? and &, then keeps only pieces with exactly one =, so a value that itself
        // contains = is dropped.
        val pairArray = url.split("?")
            .flatMap { it.split("&") }
            .map { it.split("=") }
            .filter { it.size == 2 }
            .map { Pair(it[0], it[1]) }

        // Example: redirect_url=https%3A%2F%2Fm.example.com%2Fpay gives the value
        // https%3A%2F%2Fm.example.com%2Fpay.
        val payHostUrl = pairArray.firstOrNull { it.first == "redirect_url" }?.second

        // Splitting that value on %2F%2F gives https%3A and m.example.com%2Fpay, and the first
        // piece decodes to https:.
        val scheme = payHostUrl?.split("%2F%2F")?.firstOrNull()?.replace("%3A",":")
        // The host is the text before the first %2F in the first piece containing one, here
        // m.example.com. A redirect with no path after the host yields null.
        val host = payHostUrl?.split("%2F%2F")?.firstOrNull { it.contains("%2F") }?.split("%2F")?.first()

        return if (scheme == null || host == null) null else "$scheme//$host"
    }

    companion object {
        /**
         * 微信支付回调url的前缀
         */
        private const val PAY_INFO_URL_START = "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb"
    }
}
