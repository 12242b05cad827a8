// Stand-in for material-calendarview 2.x OnMonthChangedListener: told the first day of the month
// paged to.
package com.prolificinteractive.materialcalendarview

fun interface OnMonthChangedListener {
    fun onMonthChanged(widget: MaterialCalendarView, date: CalendarDay)
}
