/*
 * Drives a draggable panel by changing the top margin in contentView's RelativeLayout params,
 * which moves between 0 (shown), contentHeight - stickHeight (hidden) and minMargin
 * (overscrolled). Touch events on contentView go to a GestureDetectorCompat. Its callbacks drag
 * the panel, toggle it on a tap and settle it on a fling, while release snaps it into place when
 * the detector does not consume an up or cancel event. Every margin change calls notifyProgress,
 * which fades centerBg and the spaceView child as the margin nears 0. lastStatus holds the last
 * settled state and decides where a fling goes.
 */
package com.tornevel.rescue.module.trip

import android.animation.ValueAnimator
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.RelativeLayout
import androidx.core.view.GestureDetectorCompat
import com.tornevel.rescue.R
import com.tornevel.rescue.ui.InterceptLinearLayout
import kotlin.math.abs

/**
 * 可滑动框管理类
 */
class SlideManager(
    private val contentView: View,
    private val centerBg: View,
    val stickHeight: Int,
    private val contentHeight: Int,
    private var totalHeight: Int,
    private val minMargin: Int
) : GestureDetector.OnGestureListener {

    /**
     * Last progress passed to changeAlpha, used to skip updates that change progress by less than
     * 0.05.
     */
    private var lastNotifyProgress = 0f

    private val detector: GestureDetectorCompat = GestureDetectorCompat(contentView.context, this)
    private val hideMargin: Int = contentHeight - stickHeight // 隐藏时contentLayout的margin
    /**
     * Margin captured in onDown; onScroll offsets from it, so a drag is measured from where the
     * finger went down.
     */
    private var downMargin = -99 // 手指按下时,contentLayout的margin

    private var lastStatus: Status // 手指松开事件时,recyclerView处于的位置状态

    init {
        // 初始状态设为展示
        lastStatus = Status.SHOW
        resetListener()
        // 设置默认位置
        lastStatus = Status.HIDE
        // lastStatus is HIDE here, so the panel starts at hideMargin with no animation.
        moveTo(if (lastStatus == Status.HIDE) hideMargin else 0)
        // 默认隐藏遮罩层
        centerBg.alpha=0f
        val view=contentView.findViewById<View>(R.id.spaceView)
        view.alpha=0f
    }
    override fun onDown(e: MotionEvent): Boolean {
        val params = contentView.layoutParams as RelativeLayout.LayoutParams
        downMargin = params.topMargin
        return true
    }

    override fun onShowPress(e: MotionEvent?) {
    }

    override fun onSingleTapUp(e: MotionEvent?): Boolean {
        if (isShowing()) {
            hide()
        }else{
            show()
        }
        return true
    }

    override fun onScroll(downEvent: MotionEvent, moveEvent: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        // The panel follows half of the finger's travel: a 200 px drag down from margin 0 gives a
        // topMargin of 100.
        moveTo(downMargin + (0.5 * (moveEvent.rawY - downEvent.rawY)).toInt())
        return true
    }


    override fun onLongPress(e: MotionEvent?) {
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
        // Positive velocityY is downward. From OVERSCROLL or SHOW, a downward fling goes to SHOW
        // or HIDE respectively, and any other fling overscrolls. From HIDE, only an upward fling
        // shows the panel.
        when (lastStatus) {
            Status.OVERSCROLL -> {
                when {
                    velocityY > 0 -> show()
                            else -> overScroll()}
            }
            Status.SHOW -> {
                when {
                    velocityY > 0 -> hide()
                            else -> overScroll()}
            }
            Status.HIDE -> {
                when {
                    velocityY < 0 -> show()
                            else -> hide()
                }
            }
                }
        return true
    }

    /**
     * 重置监听
     */
    private fun resetListener() {
        contentView.setOnTouchListener { _, event ->
            // 触摸事件先交给GestureDetector处理
            // 滑动的时候回掉onScoll ,滑动的时候视图跟随着动。
            if (!detector.onTouchEvent(event)) {
                // 抬起或取消时(GestureDetector未处理),归位到最近的状态
                when (event.action) {
                    // Reached only when the detector did not handle the event; the panel then
                    // snaps to the nearest state.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> release()
                }
            }
            // The touch is always consumed, so contentView keeps receiving the rest of the
            // gesture.
            true
        }
    }

    /**
     * 平滑移动
     * @param targetMargin 目标边距
     */
    private fun smoothMoveTo(targetMargin: Int) {
        // Upward scrolling of an InterceptLinearLayout stays enabled unless the target is exactly
        // minMargin.
        setContentViewHide(targetMargin != minMargin)
        val params = contentView.layoutParams as RelativeLayout.LayoutParams
        val animator = ValueAnimator.ofInt(params.topMargin, targetMargin)
        animator.duration = 300L
        animator.interpolator = DecelerateInterpolator()
        animator.addUpdateListener(ValueAnimator.AnimatorUpdateListener {
            params.topMargin = it.animatedValue as Int
            contentView.layoutParams = params
            notifyProgress()
        })
        animator.start()
    }

    /**
     * 移动到指定位置
     * @param margin [0,hideMargin]的距离,0代表展示,hideMargin代表隐藏
     */
    private fun moveTo(margin: Int) {
        // 到达最小边距时,禁止继续上滑
        setContentViewHide(margin != minMargin)
        val params = contentView.layoutParams as RelativeLayout.LayoutParams
        // 保证不会出现播放到超过minMargin值的位置
        val currMinMargin = if (margin < minMargin) minMargin else margin
        // Only the lower bound is enforced: margins below minMargin are raised to it, and values
        // above hideMargin pass through unchanged.
        params.topMargin = currMinMargin
        contentView.layoutParams = params
        notifyProgress()
    }

    private fun setContentViewHide(hide: Boolean) {
        if (contentView is InterceptLinearLayout) {
            contentView.setCanScrollUp(hide)
        }
    }

    /**
     * 手指松开事件
     */
    private fun release() {
        val margin = (contentView.layoutParams as RelativeLayout.LayoutParams).topMargin
        val distanceToTop = abs(margin)
        val distanceToBottom = abs(margin - hideMargin)
        when {
            margin < 0 -> when {
                // With minMargin -400, a margin of -250 gives -500 < -400 and overscrolls, while
                // -150 shows the panel.
                margin * 2 < minMargin -> overScroll()
                else -> show()
            }
            // Snaps to whichever of 0 and hideMargin is closer: with hideMargin 600, a margin of
            // 250 shows and 350 hides.
            distanceToTop < distanceToBottom -> show()
            else -> hide()
        }
    }

    fun show() {
        lastStatus = Status.SHOW
        smoothMoveTo(0)
    }

    fun hide() {
        lastStatus = Status.HIDE
        smoothMoveTo(hideMargin)
    }

    fun overScroll() {
        lastStatus = Status.OVERSCROLL
        smoothMoveTo(minMargin)
    }

    private fun getMargin(): Int = (contentView.layoutParams as RelativeLayout.LayoutParams).topMargin

    fun isShowing(): Boolean {
        // Negative (overscrolled) margins also count as showing.
        return getMargin() <= 0
    }

    fun isHiding(): Boolean {
        return getMargin() == hideMargin
    }

    private fun notifyProgress() {
        val margin = (contentView.layoutParams as RelativeLayout.LayoutParams).topMargin
        // 0 when shown, 1 when hidden, negative when overscrolled.
        val progress = margin.toFloat() / hideMargin
        // The endpoints are always applied so the alpha lands exactly at the extremes.
        if (progress == 0f || progress == 1f || abs(lastNotifyProgress - progress) >= 0.05f) {
            changeAlpha(progress)
            lastNotifyProgress = progress
        }
    }

    /**
     * 根据进度改变背景不透明度
     */
    private fun changeAlpha(progress: Float) {
        // 不透明度最大为0.95
        val alpha = Math.max(1 - progress, 0f)
        // Progress 0.4 gives 0.95 × 0.6 = 0.57.
        centerBg.alpha = 0.95f * alpha
        val view=contentView.findViewById<View>(R.id.spaceView)
        view.alpha=0.95f*alpha
    }

    /**
     * Set only by show, hide and overScroll, and read only by onFling.
     */
    enum class Status {
        // 展示
        SHOW,
        // 隐藏
        HIDE,
        // 超过最小位置
        OVERSCROLL
    }
}
