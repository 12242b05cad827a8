/*
 * Smoothly scrolls a RecyclerView so that a given position ends up at its top edge.
 * setupWithRecyclerView must be called first, because it stores the view and adds a scroll
 * listener. smoothMoveToPosition compares the target with the first and last visible child
 * positions. If the target lies below the last visible child, it scrolls there and flags a second
 * pass, which the listener runs on the next scroll-state change to align the item to the top. The
 * enable flag blocks both the direct call and that second pass.
 */
package com.tornevel.rescue.module.main.fragment.trip

import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView平滑滚动到指定位置
 */
class ScrollUtil {

    /**
     * Lateinit, so calling smoothMoveToPosition before setupWithRecyclerView throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var recyclerView: RecyclerView
    var lastPosition =0

    /**
     * Target kept for the second pass that the scroll listener triggers.
     */
    private var mToPosition = 0
    /**
     * 目标项在最后一个可见项之后，滚动停止后需再次定位
     */
    private var mShouldScroll = false
    private var enable = true

    fun setupWithRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // The flag is cleared before the call so the second pass runs only once, unless
                // that call lands in the below-visible branch again and sets it anew.
                if (enable&& mShouldScroll) {
                    mShouldScroll = false
                    smoothMoveToPosition(mToPosition)
                }
            }
        })
    }

    fun setEnable(enable: Boolean) {
        this.enable = enable
    }

    fun smoothMoveToPosition( position: Int) {
        if(!enable) return
        // 第一个可见位置
        val firstItem: Int =
            recyclerView.getChildLayoutPosition(recyclerView.getChildAt(0))
        // 最后一个可见位置
        val lastItem: Int =
            recyclerView.getChildLayoutPosition(recyclerView.getChildAt(recyclerView.childCount - 1))
        // Example with positions 10..15 visible: a target of 12 gives movePosition 2 and scrolls
        // by that child's top, while a target of 20 takes the last branch.
        if (position < firstItem) {
            // 第一种可能:跳转位置在第一个可见位置之前
            recyclerView.smoothScrollToPosition(position)
        } else if (position <= lastItem) {
            // 第二种可能:跳转位置在第一个可见项之后，最后一个可见项之前
            // 在当前屏幕
            val movePosition = position - firstItem
            if (movePosition >= 0 && movePosition < recyclerView.childCount) {
                // 移动到指定位置
                val top = recyclerView.getChildAt(movePosition).top
                // Scrolling by the child's top offset moves that child's top edge to the
                // RecyclerView's top.
                recyclerView.smoothScrollBy(0, top)
            }
        } else {
            // This scroll can stop with the item only just visible at the bottom, which is why the
            // position is saved for a second alignment pass.
            recyclerView.smoothScrollToPosition(position)
            mToPosition = position
            mShouldScroll = true
        }
    }
}
