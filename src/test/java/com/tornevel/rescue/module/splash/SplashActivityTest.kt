/*
 * Checks where SplashActivity sends the user: to the guide pages on a first start, to the entry
 * screen once the first-time flag is cleared, and to the main screen for a signed-in user. Each
 * started intent comes from nextStarted and is checked with assertOpens. The guide is then started
 * from that same intent.
 */
package com.tornevel.rescue.module.splash

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import com.tornevel.rescue.module.login.EntryActivity
import com.tornevel.rescue.module.main.MainActivity
import com.tornevel.rescue.module.main.assertOpens
import com.tornevel.rescue.module.main.click
import com.tornevel.rescue.store.FirstTimeStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SplashActivityTest : AppTest() {

    @Test
    fun `a first start shows the guide, whose last page opens the entry screen`() {
        start(SplashActivity::class.java)
        val guide = start(GuideActivity::class.java, nextStarted().also { assertOpens(GuideActivity::class.java, it) })
        val pager = guide.findViewById<ViewPager>(R.id.viewPager)
        val next = guide.findViewById<View>(R.id.nextBtn)
        // The guide has three pages. The next button stays hidden on the middle page and shows on
        // the last one, index 2.
        assertEquals(3, pager.adapter!!.count)
        pager.currentItem = 1
        assertEquals(View.GONE, next.visibility)
        pager.currentItem = 2
        assertEquals(View.VISIBLE, next.visibility)
        guide.click(R.id.nextBtn)
        assertOpens(EntryActivity::class.java, nextStarted())
        assertTrue(guide.isFinishing)
        // Leaving the guide clears the first-time flag, so a later start skips the guide, as the
        // next test sets up directly.
        assertFalse(FirstTimeStore.isFirstTimeToApp())
    }

    @Test
    fun `a later start opens the entry screen`() {
        // Clears the first-time flag before the splash starts; as the first test shows, the guide
        // would open otherwise.
        FirstTimeStore.setNotFirstTimeToApp()
        val splash = start(SplashActivity::class.java)
        assertOpens(EntryActivity::class.java, nextStarted())
        assertTrue(splash.isFinishing)
    }

    @Test
    fun `a signed-in user goes straight to the main screen`() {
        signUp()
        start(SplashActivity::class.java)
        assertOpens(MainActivity::class.java, nextStarted())
    }
}
