/*
 * Base activity that hooks view inflation to add status bar padding, calls App.push on create and
 * App.pop on destroy, and forwards resume, pause and destroy to the TaskBinder hooks. It also
 * turns activity results into awaitable values. Each launch takes a new request code from the
 * shared counter and stores a CompletableDeferred under that code in requestArray.
 * onActivityResult then completes it with the result extras. Touch dispatch hides the soft
 * keyboard when a press lands outside the focused EditText.
 */
package com.tornevel.rescue.base

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.LayoutInflaterCompat
import com.google.android.material.appbar.AppBarLayout
import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.ui.LoadingDialog
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import org.jetbrains.anko.dip
import org.jetbrains.anko.internals.AnkoInternals
import timber.log.Timber
import java.io.Serializable

abstract class BaseActivity : AppCompatActivity(), TaskBinder {

    /**
     * Holds the decor view's systemUiVisibility from before the first setStatusBarDark call, so
     * setStatusBarLight can restore it; null until then.
     */
    private var flag: Int? = null

    override val tasks = mutableListOf<TaskBinder.JobWrapper>()

    override var loadingShowing = false

    companion object {
        /**
         * Shared by every activity through the companion object, so request codes keep rising
         * across screens, e.g. 100, then 101.
         */
        var COMMON_REQUEST_CODE = 100

        /**
         * When true, the inflater hook skips the TopContainer check and adds no padding.
         */
        var hasNotch = false
    }

    /**
     * Pending result waiters keyed by request code; onActivityResult completes the one whose code
     * matches.
     */
    val requestArray = android.util.SparseArray<CompletableDeferred<Bundle?>>()

    private val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(this)
    }

    open val forcePortrait = true

    override fun onCreate(savedInstanceState: Bundle?) {
        if(VERSION.SDK_INT >= VERSION_CODES.M){
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        }

        // Installed before super.onCreate so this factory, not AppCompat's, is the one the
        // inflater uses; a LayoutInflater takes only one factory, which is why onCreateView calls
        // delegate.createView itself.
        addInflaterInterceptor()

        super.onCreate(savedInstanceState)

        if(forcePortrait) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        (application as App).push(this)

        setTheme(R.style.AppTheme)
    }

    private fun addInflaterInterceptor(){
        LayoutInflaterCompat.setFactory2(layoutInflater, object: LayoutInflater.Factory2{
            override fun onCreateView(
                parent: View?,
                name: String?,
                context: Context,
                attrs: AttributeSet
            ): View? {

                //第一步先调用delegate的方法来生成系统控件，否则自己处理财会导致默认control属性统统丢失

                var view = delegate.createView(parent, name, context, attrs)

                if(!hasNotch) {
                    val typedArray = obtainStyledAttributes(
                        attrs,
                        R.styleable.TopContainer
                    )

                    // Index 0 is the first attribute of the TopContainer styleable; views without
                    // it read false.
                    val topContainerValue = typedArray.getBoolean(0, false)
                    if (topContainerValue) {
                        Timber.i("found statusbarheight of name:$name")
                        //如果是自定义布局或者是特殊控件，系统不可识别。那么我们就来自己处理
                        if (view == null) {
                            view = createViewMySelf(name, attrs)
                        }
                        // Adds 25dp to the existing top padding, e.g. 8dp becomes 33dp, which is
                        // 75px more at a density of 3.
                        view?.setPadding(
                            view.paddingLeft,
                            view.paddingTop + view.context.dip(25),
                            view.paddingRight,
                            view.paddingBottom
                        )
                    }

                    typedArray.recycle()
                }

                // A null return lets the LayoutInflater create the view by its own means; views
                // made that way get no TopContainer padding.
                return view
            }

            override fun onCreateView(
                name: String?,
                context: Context,
                attrs: AttributeSet
            ): View? {return null}

        })
    }

    /**
     * 自己处理一些特殊控件
     */
    private fun createViewMySelf(name: String?, attrs: AttributeSet?): View?{
        // Matches the tag exactly as written in the layout: the two library views need full class
        // names, RelativeLayout and LinearLayout only their short tags, and any other name gives
        // null.
        return when(name){
            "androidx.constraintlayout.widget.ConstraintLayout" -> ConstraintLayout(
                this,
                attrs
            )
            "com.google.android.material.appbar.AppBarLayout" -> AppBarLayout(
                this,
                attrs
            )
            "RelativeLayout" -> RelativeLayout(this, attrs)
            "LinearLayout" -> LinearLayout(this, attrs)
            else -> null
        }
    }


    override fun onResume() {
        super.onResume()
        binderResume()
    }

    override fun onPause() {
        super.onPause()
        binderPause()
    }

    override fun onDestroy() {
        super.onDestroy()

        binderDestroy()
        (application as App).pop(this)
    }

    override fun showLoading() {
        launchUI {
            loadingDialog.show()
        }
    }

    override fun dismissLoading() {
        launchUI {
            loadingDialog.dismiss()
        }
    }

    /**
     * Replaces all system UI flags with LIGHT_STATUS_BAR, which draws dark status bar icons; only
     * the first call saves the old flags, so repeated calls still restore the original state.
     */
    protected fun setStatusBarDark() {
        if(flag == null) {
            flag = window.decorView.systemUiVisibility
        }
        if (VERSION.SDK_INT >= VERSION_CODES.M) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    /**
     * Does nothing if setStatusBarDark was never called.
     */
    protected fun setStatusBarLight() {
        if (VERSION.SDK_INT >= VERSION_CODES.M && flag != null) {
            window.decorView.systemUiVisibility = flag!!
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Codes with no registered waiter, such as ones started elsewhere, are ignored.
        val deferred = requestArray.get(requestCode) ?: return

        // A result with no Intent, e.g. the user backing out, completes the waiter with null.
        deferred.complete(data?.extras)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Subclasses return false from isKeyboardAutoDismissEvent to keep the keyboard; only the
        // first press of a gesture is checked.
        if(isKeyboardAutoDismissEvent(event) && event.action == MotionEvent.ACTION_DOWN){
            val v = currentFocus
            if(v is EditText){
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                // getGlobalVisibleRect and rawX/rawY both use screen coordinates; a press inside
                // the field keeps focus.
                if (!outRect.contains(
                        event.rawX.toInt(),
                        event.rawY.toInt()
                    )) {
                    v.clearFocus()
                    //隐藏键盘
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * Resolves to the Serializable under commonKey in the result extras, or null when there is no
     * result or the value is not an R.
     */
    inline fun <reified T: ResultActivity, R : Serializable> startForResultAsync(
        vararg params: Pair<String, Any>
    ): Deferred<R?> {

        return asyncUI{
            // Taking the code and bumping the counter before launching gives two calls in a row
            // different codes, e.g. 100 and 101.
            val currentCode = COMMON_REQUEST_CODE
            COMMON_REQUEST_CODE ++
            AnkoInternals.internalStartActivityForResult(this@BaseActivity, T::class.java, currentCode, params)
            val deferred = CompletableDeferred<Bundle?>()
            // Registered under the same code that onActivityResult later looks up.
            requestArray.put(currentCode, deferred)

            val bundle = deferred.await()

            bundle?.getSerializable("commonKey") as? R
        }
    }

    /**
     * Same flow as startForResultAsync, but reads commonKey as a String.
     */
    inline fun <reified T : ResultActivity> startForStringResultAsync(vararg params: Pair<String, Any>) : Deferred<String?>{
        return asyncUI{
            val currentCode = COMMON_REQUEST_CODE
            COMMON_REQUEST_CODE ++
            AnkoInternals.internalStartActivityForResult(this@BaseActivity, T::class.java, currentCode, params)
            val deferred = CompletableDeferred<Bundle?>()
            requestArray.put(currentCode, deferred)

            val bundle = deferred.await()

            bundle?.getString("commonKey")
        }
    }

    open fun isKeyboardAutoDismissEvent(event: MotionEvent): Boolean{
        return true
    }
}
