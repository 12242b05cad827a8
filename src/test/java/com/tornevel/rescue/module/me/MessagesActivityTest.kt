/*
 * Checks the message list for a signed-up user. With the server's messages, three rows show title,
 * text and time and the empty view stays hidden; with none, the empty view appears instead.
 */
package com.tornevel.rescue.module.me

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import org.junit.Assert.assertEquals
import org.junit.Test

class MessagesActivityTest : AppTest() {

    @Test
    fun showsTheMessagesSentToTheUser() {
        signUp()
        val screen = start(MessagesActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.msgRv)
        waitFor { list.adapter!!.itemCount > 0 }
        // Robolectric does not lay out this list by itself, so it is measured and laid out to a
        // phone-sized box; without that, getChildAt(0) finds no row.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val first = list.getChildAt(0)
        assertEquals(3, list.adapter!!.itemCount)
        assertEquals("行程报告", first.findViewById<TextView>(R.id.msgTitleTv).text)
        assertEquals("您昨日共骑行2段行程，注意安全驾驶。", first.findViewById<TextView>(R.id.msgContentTv).text)
        // The expected time is yesterday's date plus a fixed clock time, so the check holds
        // whatever day the test runs.
        assertEquals(java.time.LocalDate.now().minusDays(1).toString() + " 19:02:00", first.findViewById<TextView>(R.id.msgTimeTv).text)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.emptyGroup).visibility)
    }

    @Test
    fun showsTheEmptyStateWithoutMessages() {
        signUp()
        // The seeded list is saved and put back in finally, so later tests still see it even if
        // this one fails.
        val sent = server.messages
        server.messages = emptyList()
        try {
            val empty = start(MessagesActivity::class.java).findViewById<View>(R.id.emptyGroup)
            waitFor { empty.visibility == View.VISIBLE }
        } finally {
            server.messages = sent
        }
    }
}
