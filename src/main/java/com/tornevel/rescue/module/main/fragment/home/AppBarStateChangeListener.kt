/*
 * Turns AppBarLayout offset changes into three states plus a scroll fraction, reported through the
 * abstract onStateChanged. The last state is kept, so EXPANDED and COLLAPSED fire once on entry,
 * while IDLE fires on every offset in between.
 */
package com.tornevel.rescue.module.main.fragment.home

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.AppBarLayout.OnOffsetChangedListener
import kotlin.math.abs

/**
 * 用于监听AppBarLayout滑动状态
 */
abstract class AppBarStateChangeListener /**
 * @param height offset对应高度, 默认使用totalScrollRange
 */
    (val height: Int? = null) : OnOffsetChangedListener {
    private var mCurrentState = State.IDLE

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // The collapse threshold is the given height if one was passed, otherwise the layout's
        // totalScrollRange.
        val offsetHeight = if (height != null) height else appBarLayout.totalScrollRange

        if (verticalOffset == 0) {
            if (mCurrentState != State.EXPANDED) {
                onStateChanged(appBarLayout, State.EXPANDED, 0f)
            }
            mCurrentState = State.EXPANDED
        } else if (abs(verticalOffset) >= offsetHeight) {
            if (mCurrentState != State.COLLAPSED) {
                // The fraction keeps the sign of verticalOffset and can pass 1 when a custom
                // height is smaller than the offset, e.g. offset -300 with height 200 gives -1.5.
                onStateChanged(appBarLayout, State.COLLAPSED, verticalOffset.toFloat() / offsetHeight)
            }
            mCurrentState = State.COLLAPSED
        } else {
            // IDLE has no repeat check, so every intermediate offset is reported.
            onStateChanged(appBarLayout, State.IDLE, verticalOffset.toFloat() / offsetHeight)
            mCurrentState = State.IDLE
        }
    }

    abstract fun onStateChanged(appBarLayout: AppBarLayout, state: State, percent: Float)
}
