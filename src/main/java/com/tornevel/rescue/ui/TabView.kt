/*
 * Horizontal tab bar whose items are icon-and-label views of equal width, kept in step with a
 * ViewPager. Tapping an item marks only that child selected and moves the pager to the item's
 * child index, and setSelectedIndex does the same from code. bindViewPager has to run before any
 * tap or setSelectedIndex call, because the pager field is lateinit and reading it unset throws.
 */
package com.tornevel.rescue.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.tornevel.rescue.R
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource

class TabView : LinearLayout {

    constructor(context: Context, attributeSet: AttributeSet? = null) : super(context, attributeSet) {
        orientation = HORIZONTAL
    }

    /**
     * Width 0 with weight 1 splits the bar's width evenly, so three items each get a third.
     */
    private val params = LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT).apply {
        weight = 1F
    }
    private lateinit var viewPager: ViewPager

    fun bindViewPager(viewPager: ViewPager) {
        this.viewPager = viewPager
    }

    fun addItem(icon: Int, text: String? = null) {
        val view = TabItemView(this).apply {
            this.icon = icon
            this.text = text
        }
        // Selection follows child order, so an item's pager index is the order in which addItem
        // was called.
        view.setOnClickListener { setSelectedItem(view);notifyViewPagerIndexChanged(view) }
        addView(view, params)
    }

    fun addItems(vararg items: Pair<Int, String>) {
        for (item in items) {
            addItem(item.first, item.second)
        }
    }

    fun setSelectedItem(selectedView: View) {
        // Clears selection on every other child, so at most one item is selected, and the selected
        // state drives the label's color selector.
        val itemViews = (0 until childCount).map { getChildAt(it) }
        itemViews.forEach { it.isSelected = it == selectedView }
    }

    fun setSelectedIndex(index: Int) {
        val view = getChildAt(index)
        setSelectedItem(view)
        viewPager.currentItem = index
    }

    internal fun notifyViewPagerIndexChanged(selectedView: View) {
        viewPager.currentItem = indexOfChild(selectedView)
    }


    class TabItemView(tabView: TabView) : LinearLayout(tabView.context) {
        var text: String? = null
            set(value) {
                textView.text = value
                // A null or empty label hides the TextView, leaving just the icon.
                textView.visibility = if (value.isNullOrEmpty()) View.GONE else View.VISIBLE
                field = value
            }
        var icon: Int = R.mipmap.ic_launcher
            set(value) {
                imageView.imageResource = value
            }


        private val textView = TextView(tabView.context).apply {
            textSize = 10F
            // A ColorStateList, so the label color changes with the item's selected state.
            setTextColor(resources.getColorStateList(R.color.selector_tab_text))
        }
        private val imageView = ImageView(tabView.context)

        init {
            orientation = VERTICAL
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
            addView(imageView, LayoutParams(tabView.context.dip(48), tabView.context.dip(34)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            })
            addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            })
        }
    }
}
