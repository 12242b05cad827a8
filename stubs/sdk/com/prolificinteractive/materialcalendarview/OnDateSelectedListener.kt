// Stand-in for material-calendarview 2.x OnDateSelectedListener: told of a day the user tapped.
package com.prolificinteractive.materialcalendarview

fun interface OnDateSelectedListener {
    fun onDateSelected(widget: MaterialCalendarView, date: CalendarDay, selected: Boolean)
}
