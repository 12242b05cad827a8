// Stand-in for material-calendarview 2.x MaterialCalendarView: one month of days as a grid of
// TextViews (Sunday first) under a header with previous/next buttons. Days after the maximum date
// are disabled and paging stops at its month; tapping a day selects it and fires the date listener;
// paging fires the month listener; decorators are applied to the days they accept.
package com.prolificinteractive.materialcalendarview

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.TextStyle
import java.util.Locale

/**
 * Draws one month as rows of TextViews under a title and two arrow views. The shown days, their
 * decorator facades and the selection are kept in maps that showMonth rebuilds and render paints.
 * Unlike the library, which pages months in a ViewPager, there is no swiping here: months change
 * only through the arrows, goToNext and goToPrevious.
 */
class MaterialCalendarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val padding = (8 * resources.displayMetrics.density).toInt()
    private val previousButton = headerText("‹")
    private val title = headerText("")
    private val nextButton = headerText("›")
    private val grid = LinearLayout(context).apply { orientation = VERTICAL }
    private val decorators = mutableListOf<DayViewDecorator>()
    private val dayViews = linkedMapOf<CalendarDay, TextView>()
    private val facades = mutableMapOf<CalendarDay, DayViewFacade>()
    private val selected = mutableListOf<CalendarDay>()
    private var monthChangedListener: OnMonthChangedListener? = null
    private var dateSelectedListener: OnDateSelectedListener? = null

    /** The first day of the month shown. */
    var currentDate: CalendarDay = CalendarDay.from(LocalDate.now().withDayOfMonth(1))
        private set
    var maximumDate: CalendarDay? = null
        private set
    var calendarMode: CalendarMode = CalendarMode.MONTHS
        private set
    val selectedDates: List<CalendarDay> get() = selected.toList()

    init {
        orientation = VERTICAL
        previousButton.setOnClickListener { goToPrevious() }
        nextButton.setOnClickListener { goToNext() }
        addView(LinearLayout(context).apply {
            addView(previousButton)
            addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(nextButton)
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(LinearLayout(context).apply {
            for (i in 0L until 7L) {
                // The week always starts on Sunday in this stub, whereas the library by default
                // starts it on the locale's first day of the week.
                val name = DayOfWeek.SUNDAY.plus(i).getDisplayName(TextStyle.SHORT, Locale.getDefault())
                addView(cellText(name), LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(grid, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        showMonth()
    }

    fun state() = State()

    inner class State {
        fun edit() = StateBuilder()
    }

    inner class StateBuilder {
        private var maximum = maximumDate
        private var mode = calendarMode

        fun setMaximumDate(day: CalendarDay?) = apply { maximum = day }

        fun setCalendarDisplayMode(mode: CalendarMode) = apply { this.mode = mode }

        /** Applies the state; a shown month after the maximum date's month moves back to it. */
        fun commit() {
            maximumDate = maximum
            // The mode is only stored: the grid always shows the whole month, whereas the library
            // shows a single week for CalendarMode.WEEKS.
            calendarMode = mode
            maximum?.let {
                if (currentDate.date.isAfter(it.date)) currentDate = CalendarDay.from(it.date.withDayOfMonth(1))
            }
            showMonth()
        }
    }

    fun setOnMonthChangedListener(listener: OnMonthChangedListener?) {
        monthChangedListener = listener
    }

    fun setOnDateChangedListener(listener: OnDateSelectedListener?) {
        dateSelectedListener = listener
    }

    fun addDecorator(decorator: DayViewDecorator) {
        decorators.add(decorator)
        invalidateDecorators()
    }

    /** Asks every decorator again about every day shown. */
    fun invalidateDecorators() {
        facades.clear()
        dayViews.forEach { (day, view) ->
            val facade = DayViewFacade()
            decorators.forEach { if (it.shouldDecorate(day)) it.decorate(facade) }
            facades[day] = facade
            render(day, view)
        }
    }

    /** What the decorators put on [day], or null when the day is not shown. */
    fun getDayFacade(day: CalendarDay): DayViewFacade? = facades[day]

    /** The view of [day] in the month shown, or null. */
    fun getDayView(day: CalendarDay): TextView? = dayViews[day]

    fun setDateSelected(day: CalendarDay?, selected: Boolean) {
        if (day == null) return
        this.selected.remove(day)
        if (selected) this.selected.add(day)
        dayViews[day]?.let { render(day, it) }
    }

    /** Shows the next month unless it starts after the maximum date, and fires the month listener. */
    fun goToNext() {
        val next = currentDate.date.plusMonths(1)
        if (maximumDate?.date?.isBefore(next) == true) return
        changeMonth(next)
    }

    /** Shows the previous month and fires the month listener. */
    fun goToPrevious() = changeMonth(currentDate.date.minusMonths(1))

    private fun changeMonth(first: LocalDate) {
        currentDate = CalendarDay.from(first)
        showMonth()
        monthChangedListener?.onMonthChanged(this, currentDate)
    }

    private fun showMonth() {
        val first = currentDate.date
        title.text = first.format(DateTimeFormatter.ofPattern("yyyy-MM"))
        nextButton.isEnabled = maximumDate?.date?.isBefore(first.plusMonths(1)) != true
        grid.removeAllViews()
        dayViews.clear()
        val offset = first.dayOfWeek.value % 7
        val days = first.lengthOfMonth()
        for (row in 0 until (offset + days + 6) / 7) {
            val rowView = LinearLayout(context)
            for (column in 0 until 7) {
                val number = row * 7 + column - offset + 1
                val cell = cellText("")
                if (number in 1..days) {
                    val day = CalendarDay.from(first.withDayOfMonth(number))
                    cell.isEnabled = maximumDate?.date?.isBefore(day.date) != true
                    cell.setOnClickListener { onDayClicked(day) }
                    dayViews[day] = cell
                }
                rowView.addView(cell, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }
            grid.addView(rowView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        invalidateDecorators()
    }

    private fun onDayClicked(day: CalendarDay) {
        if (dayViews[day]?.isEnabled != true) return
        selected.toList().forEach { setDateSelected(it, false) }
        setDateSelected(day, true)
        dateSelectedListener?.onDateSelected(this, day, true)
    }

    private fun render(day: CalendarDay, view: TextView) {
        val text = SpannableString(day.date.dayOfMonth.toString())
        facades[day]?.spans?.forEach { text.setSpan(it, 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        view.text = text
        view.setTextColor(if (view.isEnabled) Color.BLACK else Color.LTGRAY)
        view.setBackgroundColor(if (day in selected) 0x3300A0FF else Color.TRANSPARENT)
    }

    private fun cellText(text: String) = TextView(context).apply {
        this.text = text
        gravity = Gravity.CENTER
        setPadding(0, padding, 0, padding)
    }

    private fun headerText(text: String) = TextView(context).apply {
        this.text = text
        gravity = Gravity.CENTER
        setPadding(padding, padding, padding, padding)
    }
}
