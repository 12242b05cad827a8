/*
 * Tests the trips page: recent trips grouped by day, with one tab per day kept in step with the
 * list; the empty state without trips; and reloads on return. rider() here yields three trips
 * across yesterday and the day before, read as two tabs in month/day form. rider(device = false)
 * yields none. The return tests check that a reload neither stacks tab listeners, counted by
 * reflection on TabLayout's private selectedListeners list, nor leaves stale rows after the
 * vehicles are gone.
 */
package com.tornevel.rescue.module.main.fragment.trip

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import com.tornevel.rescue.module.main.MainActivity
import com.tornevel.rescue.module.main.assertOpens
import com.tornevel.rescue.module.main.settle
import com.tornevel.rescue.module.rider
import com.tornevel.rescue.module.trip.TripChooseDateActivity
import com.tornevel.rescue.module.trip.TripDetailActivity
import com.tornevel.rescue.store.UserStore
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class TripFragmentTest : AppTest() {

    @Test
    fun `recent trips are listed by day, with a tab per day in step with the list`() {
        rider()
        val main = start(MainActivity::class.java)
        main.findViewById<ViewPager>(R.id.contentViewPager).currentItem = 1
        val page = main.supportFragmentManager.fragments.first { it is TripFragment }.requireView()
        val list = page.findViewById<RecyclerView>(R.id.tripRecyclerView)
        val tabs = page.findViewById<TabLayout>(R.id.tabLayout)
        // Three rows: two from yesterday and one from the day before, going by the tabs and row
        // positions checked below.
        waitFor { list.adapter!!.itemCount == 3 }
        // Tab labels in MM/dd form: yesterday first, then the day before.
        val days = listOf(1L, 2L).map { LocalDate.now().minusDays(it).format(DateTimeFormatter.ofPattern("MM/dd")) }
        assertEquals(View.VISIBLE, tabs.visibility)
        assertEquals(days, (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        val rows = list.layoutManager as LinearLayoutManager
        waitFor { rows.findViewByPosition(1) != null }
        val dates = (0..1).map { rows.findViewByPosition(it)!!.findViewById<TextView>(R.id.tripDateTv) }
        // Only a day's first row shows its date; the next row of the same day keeps the space but
        // hides the date.
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), dates.map { it.visibility })
        assertEquals(days[0], dates[0].text.toString())
        // Before any tab is chosen, rows 0 and 1 are fully visible and row 2 is not.
        assertEquals(1, rows.findLastCompletelyVisibleItemPosition())
        tabs.getTabAt(1)!!.select()
        // Selecting the second day's tab scrolls until that day's first row, position 2, is fully
        // visible.
        waitFor { rows.findLastCompletelyVisibleItemPosition() == 2 }

        rows.findViewByPosition(0)!!.performClick()
        assertOpens(TripDetailActivity::class.java, nextStarted())
        page.findViewById<View>(R.id.calendarIv).performClick()
        assertOpens(TripChooseDateActivity::class.java, nextStarted())
    }

    @Test
    fun `without trips the empty state shows and the calendar hides`() {
        rider(device = false)
        val main = start(MainActivity::class.java)
        val page = main.supportFragmentManager.fragments.first { it is TripFragment }.requireView()
        waitFor { page.findViewById<View>(R.id.emptyGroup).visibility == View.VISIBLE }
        // With no trips the calendar button is removed, not just hidden.
        assertEquals(View.GONE, page.findViewById<View>(R.id.calendarIv).visibility)
    }

    /** Each return reloads the trips and their tabs, with one tab listener still. */
    @Test
    fun `returning to the trips keeps one tab listener`() {
        rider()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val tabs = screen.get().supportFragmentManager.fragments.first { it is TripFragment }.requireView().findViewById<TabLayout>(R.id.tabLayout)
        // A private field of TabLayout, reached by reflection to count the registered selection
        // listeners.
        val listeners = TabLayout::class.java.getDeclaredField("selectedListeners").apply { isAccessible = true }
        waitFor { tabs.tabCount == 2 }
        val count = (listeners.get(tabs) as List<*>).size
        screen.pause().resume()
        // Gives the reload started by the resume time to finish before counting again.
        settle()
        // Equal counts mean the reload replaced its listener instead of adding one more.
        assertEquals(count, (listeners.get(tabs) as List<*>).size)
    }

    /** Trips that are gone on return (the vehicle was removed) leave an empty list. */
    @Test
    fun `trips emptied on return show the empty state`() {
        val binding = rider()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val page = screen.get().supportFragmentManager.fragments.first { it is TripFragment }.requireView()
        val list = page.findViewById<RecyclerView>(R.id.tripRecyclerView)
        waitFor { list.childCount > 0 }
        // The stored binding loses its vehicles, so the reload on resume finds no trips.
        UserStore.saveBinding(binding.copy(vehicles = mutableListOf()))
        screen.pause().resume()
        waitFor { list.childCount == 0 && page.findViewById<View>(R.id.emptyGroup).visibility == View.VISIBLE }
    }
}
