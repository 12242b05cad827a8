package com.tornevel.rescue.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * A vertical picker: five rows are visible and the one in the middle is the selected one, shown
 * highlighted. Scrolling moves the selection; tapping a row selects it and scrolls it to the middle.
 */
class WheelView(context: Context, attrs: AttributeSet? = null) : ScrollView(context, attrs) {

    interface OnWheelViewListener {
        fun onSelected(selectedIndex: Int, item: String)
    }

    /**
     * 40 dp per row; the view is always five rows tall.
     */
    private val rowHeight = (40 * resources.displayMetrics.density).toInt()

    // Two empty rows above and below let the first and the last item reach the middle.
    private val rows = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, rowHeight * 2, 0, rowHeight * 2)
    }

    private var items: List<String> = emptyList()

    private var selectedIndex = 0

    private var listener: OnWheelViewListener? = null

    init {
        isVerticalScrollBarEnabled = false
        addView(rows)
    }

    fun setItems(list: List<String>) {
        items = list
        rows.removeAllViews()
        list.forEachIndexed { index, item ->
            rows.addView(TextView(context).apply {
                text = item
                gravity = Gravity.CENTER
                setOnClickListener {
                    // Because of the two padding rows, scrolling to index × rowHeight puts that
                    // row in the middle slot.
                    smoothScrollTo(0, index * rowHeight)
                    // Rows passed during the smooth scroll are also reported through
                    // onScrollChanged before it settles here.
                    select(index)
                }
            }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight))
        }
        // selectedIndex carries over from the previous list.
        highlight()
    }

    /**
     * Shows the item at index in the middle without telling the listener.
     */
    fun setSelection(index: Int) {
        // Set before scrolling, so the onScrollChanged this scroll causes finds the same index and
        // does not call the listener.
        selectedIndex = index
        highlight()
        // Posted so the scroll runs after layout; before that, ScrollView clamps the offset to 0.
        post { scrollTo(0, index * rowHeight) }
    }

    fun setOnWheelViewListener(listener: OnWheelViewListener) {
        this.listener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height is forced to five rows, whatever the parent offers.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(rowHeight * 5, MeasureSpec.EXACTLY))
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        if (items.isEmpty()) return
        // Rounds to the nearest row: with rowHeight 120, t = 170 gives (170 + 60) / 120 = 1. The
        // clamp covers overscroll past either end.
        val index = ((t + rowHeight / 2) / rowHeight).coerceIn(0, items.lastIndex)
        if (index != selectedIndex) select(index)
    }

    private fun select(index: Int) {
        selectedIndex = index
        highlight()
        // index must be within items; the callers keep it there.
        listener?.onSelected(index, items[index])
    }

    private fun highlight() {
        for (i in 0 until rows.childCount) {
            (rows.getChildAt(i) as TextView).apply {
                setTextColor(if (i == selectedIndex) Color.BLACK else Color.GRAY)
                textSize = if (i == selectedIndex) 18f else 15f
            }
        }
    }
}
