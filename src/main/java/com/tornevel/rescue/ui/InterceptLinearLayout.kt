/*
 * Decides, during a mostly vertical drag, whether this layout takes the gesture from its scrolling
 * child. onAttachedToWindow picks that child once: a RecyclerView, or else a ViewPager whose
 * current page is looked up at each move. Intercepting happens for downward drags when the child
 * is at its top, and for upward drags when setCanScrollUp allowed them. The position recorded on
 * ACTION_DOWN is the origin for every later move check.
 */
package com.tornevel.rescue.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import org.jetbrains.anko.dip

import kotlin.math.abs

class InterceptLinearLayout(context: Context, attributeSet: AttributeSet) :
    LinearLayout(context, attributeSet) {
    var downX: Float = 0f
    var downY: Float = 0f
    private var canScrollUp = false

    private var scrollChild: View? = null
    private var pager: ViewPager? = null
    private var listener: OnTouchListener? = null

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.rawX
                downY = ev.rawY
                // The down event is forwarded here because a child that consumes the gesture would
                // keep it from reaching the listener. Returning false lets the children receive
                // the gesture.
                listener?.onTouch(this@InterceptLinearLayout, ev)
                false
            }
            MotionEvent.ACTION_MOVE -> {
                // 竖直滑动长度小于8 不拦截事件
                if (abs(ev.rawY - downY) < context.dip(8))
                    return false

                // 横向滑动长度大于竖直滑动长度 交给父类处理
                val deltaX = ev.rawX - downX
                val deltaY = ev.rawY - downY
                if (abs(deltaX) > abs(deltaY)) {
                    return super.onInterceptTouchEvent(ev)
                }

                // A pager's page in use is the one at its scroll position, whatever its child order
                pager?.let { pager -> scrollChild = pager.children.firstOrNull { it.left - pager.paddingLeft == pager.scrollX } }
                if (scrollChild != null) {
                    // 下拉且子视图已到顶部时拦截事件
                    if (ev.rawY > downY) {
                        // canScrollVertically(-1) is false when the child cannot scroll further
                        // up, that is, when its content is at the top.
                        if (!scrollChild!!.canScrollVertically(-1))
                            return true
                    }
                    return if (canScrollUp) ev.rawY < downY else false
                }
                // 其他情况交给父类处理
                super.onInterceptTouchEvent(ev)
            }
            else -> {
                super.onInterceptTouchEvent(ev)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // This covers direct children that are not ViewGroups, plus the children of those that
        // are, one level deep only.
        val scrollChildren = children.flatMap { child ->
            if (child is ViewGroup) child.children else sequenceOf(child)
        }

        scrollChild = scrollChildren.firstOrNull { it is RecyclerView }

        if (scrollChild == null) {
            // The pager is kept: its pages may be added later, so the page in use is looked up at
            // each move.
            pager = scrollChildren.filterIsInstance<ViewPager>().firstOrNull()
        }
    }

    override fun setOnTouchListener(l: OnTouchListener?) {
        super.setOnTouchListener(l)
        // The listener is kept so onInterceptTouchEvent can forward ACTION_DOWN to it.
        listener = l
    }

    fun setCanScrollUp(canScrollUp: Boolean) {
        this.canScrollUp = canScrollUp
    }
}
