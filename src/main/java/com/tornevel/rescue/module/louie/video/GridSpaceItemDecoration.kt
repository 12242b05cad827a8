/*
 * Sets the spacing around each cell of a grid RecyclerView whose adapter mixes header rows with
 * items. Header rows get full side spacing, plus a 20dp top gap only at position 0. Item columns
 * are counted from the nearest header above, so the grid restarts after each header. Outer edges
 * get full spacing and inner edges get half.
 */
package com.tornevel.rescue.module.louie.video

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.tornevel.rescue.base.RecyclerAdapter
import org.jetbrains.anko.dip

class GridSpaceItemDecoration(
        val context: Context,
        val spanCount: Int,
        val columnSpacing: Int,
        val adapter: RecyclerAdapter<*>
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
            outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
    ) {
        val itemPosition = parent.getChildAdapterPosition(view)

        if (adapter.getItemViewType(itemPosition) == HEADER) {
            outRect.left = columnSpacing
            outRect.right = columnSpacing
            if (itemPosition == 0) {
                outRect.top = context.dip(20)
            } else {
                outRect.top = 0
            }
            return
        }

        // 先算余数：以最近的标题为起点计算所在列
        val lastHeaderIndex = (0 until itemPosition).indexOfLast {
            adapter.getItemViewType(it) == HEADER
        }
        // With spanCount 2 and a header at index 4, index 5 gives 1 % 2 = 1, the left cell (full
        // left, half right). Index 6 gives 0, the right cell (half left, full right).
        val column = (itemPosition - lastHeaderIndex) % spanCount

        when (column) {
            0 -> {
                outRect.left = columnSpacing / 2
                outRect.right = columnSpacing
            }
            1 -> {
                outRect.left = columnSpacing
                outRect.right = columnSpacing / 2
            }
            else -> {
                outRect.left = columnSpacing / 2
                outRect.right = columnSpacing / 2
            }
        }

    }

    companion object {
        const val HEADER = 2
    }
}
