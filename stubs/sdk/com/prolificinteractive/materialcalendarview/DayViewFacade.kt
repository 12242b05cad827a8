// Stand-in for material-calendarview 2.x DayViewFacade: what decorators put on one day; the spans
// are set on the day's number.
package com.prolificinteractive.materialcalendarview

class DayViewFacade {
    private val addedSpans = mutableListOf<Any>()

    val spans: List<Any> get() = addedSpans

    /**
     * Only spans here; the library's facade can also set drawables and disable days.
     */
    fun addSpan(span: Any) {
        addedSpans.add(span)
    }
}
