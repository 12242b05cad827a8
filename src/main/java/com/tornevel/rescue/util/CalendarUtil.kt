/*
 * Adds one event with a ten-minute alert reminder to the device calendar through the
 * CalendarContract content provider. The steps run in a fixed order: pick a writable calendar,
 * insert the event row, then insert a reminder row that points at the new event's id. The Boolean
 * result is true only when the reminder insert succeeds. A missing calendar, a failed insert or
 * any thrown exception, such as one caused by a missing calendar permission, yields false.
 */
package com.tornevel.rescue.util

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.CalendarContract
import java.util.TimeZone

object CalendarUtil {
    /**
     * 日历地址
     */
    private const val CALENDAR_URL = "content://com.android.calendar/calendars"

    /**
     * 日历事件
     */
    private const val CALENDAR_EVENT_URL = "content://com.android.calendar/events"

    /**
     * 日历提醒
     */
    private const val CALENDAR_REMINDER_URL = "content://com.android.calendar/reminders"

    /**
     * 往日历中插入日历事件
     *
     * @param context        上下文
     * @param startTimeMill  事件发生的时间戳
     * @param endTimeMill    事件结束的时间戳
     * @param title          标题
     * @param desc           描述
     */
    fun insertEventToCalendar(
        context: Context, startTimeMill: Long,
        endTimeMill: Long, title: String, desc: String
    ): Boolean {
        // Every step runs inside this try, so a provider exception is printed and reported as
        // false instead of propagating.
        try {
            //往日历事件表格中插入数据
            val eventValues = ContentValues()
            //事件的发生时间
            eventValues.put(CalendarContract.Events.DTSTART, startTimeMill)
            //事件的结束时间
            eventValues.put(CalendarContract.Events.DTEND, endTimeMill)
            //事件标题
            eventValues.put(CalendarContract.Events.TITLE, title)
            //事件内容说明
            eventValues.put(CalendarContract.Events.DESCRIPTION, desc)
            //插入的日历 id: the first calendar the user can write to; with none, no event is set
            val calendarId = context.contentResolver.query(
                Uri.parse(CALENDAR_URL), arrayOf(CalendarContract.Calendars._ID),
                "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ?",
                arrayOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString()), null
            )?.use { if (it.moveToFirst()) it.getLong(0) else null } ?: return false
            eventValues.put(CalendarContract.Events.CALENDAR_ID, calendarId)
            //事件发生的地点
            eventValues.put(CalendarContract.Events.EVENT_LOCATION, "")
            //使用的时区的 id
            val timeZone = TimeZone.getDefault()
            // Start and end are epoch milliseconds, tagged with the device's current default time
            // zone id.
            eventValues.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.id)

            //将事件插入到日历对应的表格中，并获取插入成功之后返回来id
            val uri: Uri? = context.contentResolver.insert(
                Uri.parse(CALENDAR_EVENT_URL),
                eventValues
            )
            // The new row id is the last path segment of the returned uri; for example,
            // …/events/42 gives 42. A null uri throws here and ends in the catch.
            val eventId = ContentUris.parseId(uri!!)
            if (eventId != 0L) {
                //往日历的提醒表中插入时间信息
                val reminderValues = ContentValues()
                //事件的id
                reminderValues.put(CalendarContract.Reminders.EVENT_ID, eventId)
                //通过设置分钟来设置预定值。也就是在你开始之前的多少分钟需要提醒你
                reminderValues.put(CalendarContract.Reminders.MINUTES, 10)
                //时间提醒的设置类型，默认为 METHOD_DEFAULT 类型
                reminderValues.put(
                    CalendarContract.Reminders.METHOD,
                    CalendarContract.Reminders.METHOD_ALERT
                )
                val result: Uri? = context.contentResolver.insert(
                    Uri.parse(CALENDAR_REMINDER_URL),
                    reminderValues
                )
                // Success needs the reminder row as well: if the reminder insert fails, the event
                // already written stays in the calendar but the method returns false.
                return result != null && ContentUris.parseId(result) != 0L
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached when the event id is 0 or an exception was caught.
        return false
    }
}
