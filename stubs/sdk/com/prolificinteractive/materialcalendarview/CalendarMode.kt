// Stand-in for material-calendarview 2.x CalendarMode: the calendar shows whole months.
package com.prolificinteractive.materialcalendarview

enum class CalendarMode {
    /**
     * Only MONTHS here; the library also has WEEKS.
     */
    MONTHS
}
