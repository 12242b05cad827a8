// Stand-in for romandanylyk's com.rd.PageIndicatorView: a row of dots with the selected one opaque.
// The XML attributes piv_count and piv_viewPager are read by name when present; with piv_viewPager
// the view follows that pager's selected page (and takes its page count when piv_count is absent).
package com.rd

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

/**
 * Draws count dots with a fixed 3dp radius, 8dp apart; the selected dot is opaque white and the
 * others translucent white. Only piv_count and piv_viewPager are read. The library's other
 * attributes, such as piv_radius, piv_selectedColor and piv_unselectedColor, are ignored in this
 * stub, though the library honours them.
 */
class PageIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private val density = resources.displayMetrics.density
    private val radius = 3 * density
    private val spacing = 8 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var countGiven = false
    private var viewPagerId = 0
    private var pager: ViewPager? = null
    private val pageListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            selection = position
        }
    }

    var count: Int = 3
        set(value) {
            field = maxOf(value, 0)
            if (selection >= field) selection = maxOf(field - 1, 0)
            requestLayout()
            invalidate()
        }

    var selection: Int = 0
        set(value) {
            field = value.coerceIn(0, maxOf(count - 1, 0))
            invalidate()
        }

    init {
        if (attrs != null) for (i in 0 until attrs.attributeCount) {
            when (attrs.getAttributeName(i)) {
                "piv_count" -> {
                    count = attrs.getAttributeIntValue(i, count)
                    countGiven = true
                }
                "piv_viewPager" -> viewPagerId = attrs.getAttributeResourceValue(i, 0)
            }
        }
    }

    /** Selects the dot at [position] (no animation here). */
    fun setSelected(position: Int) {
        selection = position
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (viewPagerId == 0) return
        val found = (parent as? View)?.findViewById<ViewPager>(viewPagerId)
            ?: rootView.findViewById(viewPagerId) ?: return
        pager = found
        if (!countGiven) found.adapter?.let { count = it.count }
        found.addOnPageChangeListener(pageListener)
        selection = found.currentItem
    }

    override fun onDetachedFromWindow() {
        pager?.removeOnPageChangeListener(pageListener)
        pager = null
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = (count * 2 * radius + maxOf(count - 1, 0) * spacing).toInt() + paddingLeft + paddingRight
        val height = (2 * radius).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val rowWidth = count * 2 * radius + maxOf(count - 1, 0) * spacing
        var x = (width - rowWidth) / 2 + radius
        val y = height / 2f
        for (i in 0 until count) {
            paint.color = if (i == selection) 0xFFFFFFFF.toInt() else 0x66FFFFFF
            canvas.drawCircle(x, y, radius, paint)
            x += 2 * radius + spacing
        }
    }
}
