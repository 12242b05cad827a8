/*
 * Shows one URL in a full-screen page built around WebCardView, set up entirely from the Intent
 * extras that the companion start helpers write. onCreate reads the title, the URL and two
 * visibility flags. It then wires the toolbar, the pull-to-refresh container and the back
 * controls, and hands the URL to WebCardView. A page title reported by the listener replaces the
 * header text only when no title was passed and web titles are allowed. Both the back arrow and
 * the hardware back key step back through WebView history before closing, and onDestroy tears the
 * WebView down.
 */
package com.tornevel.rescue.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewGroup
import androidx.core.view.isVisible
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import kotlinx.android.synthetic.main.act_webview.*

class WebViewActivity : BaseActivity() {

    private lateinit var webCardView: WebCardView

    // Both flags are overwritten in onCreate before any use, so these initial true values do not
    // reach the views.
    private var isShowWebTitle: Boolean = true
    private var isShowNativeTitle: Boolean = true
    var mTitle : String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarDark()
        setContentView(R.layout.act_webview)
        mTitle = intent.getStringExtra(WEB_VIEW_TITLE)
        val url = intent.getStringExtra(WEB_VIEW_URL)
        // Missing extras read as false, so a launch that bypasses start() shows neither the native
        // toolbar nor a web title; start() itself defaults isShowNativeTitle to true.
        isShowWebTitle = intent.getBooleanExtra(IS_SHOW_WEB_TITLE,false)
        isShowNativeTitle = intent.getBooleanExtra(IS_SHOW_NATIVE_TITLE,false)
        toolbar.isVisible = isShowNativeTitle
        titleDivider.isVisible = isShowNativeTitle
        setSupportActionBar(toolbar)

        // Pull-to-refresh starts disabled, and the scroll listener turns it back on only while
        // webCardView.isTop() returns true.
        webRefresh.isEnabled = false
        this.let { webCardView = WebCardView(it, webRefresh) }
        webRefresh.viewTreeObserver.addOnScrollChangedListener {
            webRefresh.isEnabled = webCardView.isTop()
        }
        webviewTitle.text = mTitle
        webCardView.loadUrl(url)
        iv_web_view_back.setOnClickListener {
            if (webCardView.webView?.canGoBack()==true){
                webCardView.webView?.goBack()
            }else{
                finish()
            }
        }
        tv_back.setOnClickListener{
            finish()
        }
        webCardView.setWebViewListener(object : WebCardView.OnWebViewListener{
            override fun onReceiveTitle(title: String) {
                // A passed title always wins; for example, startAgreement passes "" with
                // isShowWebTitle false, so the header stays blank.
                if (mTitle.isNullOrEmpty()&&isShowWebTitle){
                    webviewTitle.text = title
                }
            }

            override fun onClosePage() {
                finish()
            }
        })
    }

    /**
     * back操作
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webCardView.webView?.canGoBack()==true){
                webCardView.webView?.goBack()
            }else{
                finish()
            }
            // The back key is always consumed here; any other key returns false without reaching
            // super.onKeyDown.
            return true
        }
        return false
    }

    override fun onDestroy() {
        webRefresh.removeAllViews()
        // The WebView is detached from its parent before destroy(); the cast assumes it still has
        // a ViewGroup parent at this point.
        webCardView.webView?.apply {
            (parent as ViewGroup).removeView(this)
            stopLoading()
            settings.javaScriptEnabled = false
            clearHistory()
            clearView()
            removeAllViews()
            destroy()
        }
        super.onDestroy()
    }


    companion object {
        const val WEB_VIEW_TITLE = "web_title"
        const val WEB_VIEW_URL = "web_url"
        const val IS_SHOW_WEB_TITLE = "is_show_web_title"
        const val IS_SHOW_NATIVE_TITLE = "is_show_native_title"

        /**
         * context may be null, in which case nothing is started.
         */
        fun start(context: Context?, title: String, url: String,isShowWebTitle: Boolean,isShowNativeTitle:Boolean = true) {
            val i = Intent(context, WebViewActivity::class.java)
            i.putExtra(WEB_VIEW_TITLE, title)
            i.putExtra(WEB_VIEW_URL, url)
            i.putExtra(IS_SHOW_WEB_TITLE,isShowWebTitle)
            i.putExtra(IS_SHOW_NATIVE_TITLE,isShowNativeTitle)
            context?.startActivity(i)
        }
        //start用户协议
        fun startAgreement(context: Context){
            start(context,"","http://terms.example/app/",isShowWebTitle = false,true)
        }
        //start隐私政策
        fun startPrivacy(context: Context){
            start(context,"","http://terms.example/app/privacy.html",isShowWebTitle = false,true)
        }
        //start绿色行者
        fun startGreenTraveler(context: Context,url: String){
            // Opens the given URL with the native toolbar and its divider hidden.
            start(context,"",url,isShowWebTitle = false,false)
        }
    }
}
