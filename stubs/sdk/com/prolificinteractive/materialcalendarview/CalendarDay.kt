// Stand-in for material-calendarview 2.x CalendarDay: one day, held as a threetenbp LocalDate.
package com.prolificinteractive.materialcalendarview

import org.threeten.bp.LocalDate

class CalendarDay private constructor(val date: LocalDate) {

    companion object {
        @JvmStatic
        fun today(): CalendarDay = CalendarDay(LocalDate.now())

        @JvmStatic
        fun from(date: LocalDate): CalendarDay = CalendarDay(date)
    }

    override fun equals(other: Any?) = other is CalendarDay && other.date == date

    override fun hashCode() = date.hashCode()

    override fun toString() = "CalendarDay{$date}"
}
