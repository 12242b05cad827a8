/*
 * First-run walkthrough that pages through three guide images in a ViewPager with a matching page
 * indicator. The button shown on the last page records that the guide has been seen and moves on
 * to the entry screen.
 */
package com.tornevel.rescue.module.splash

import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.viewpager.widget.ViewPager

import com.rd.PageIndicatorView
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.PagerAdapter
import com.tornevel.rescue.module.login.EntryActivity
import com.tornevel.rescue.store.FirstTimeStore

import org.jetbrains.anko.startActivity

class GuideActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarDark()
        setContentView(R.layout.activity_guide)
        initPager()
        findViewById<Button>(R.id.nextBtn).setOnClickListener {
            toNext()
        }
    }

    private fun initPager() {
        // Builds one GuideFragment per drawable, so the page count always equals the image array's
        // size, which is three here.
        val pagerAdapter = PagerAdapter(
            supportFragmentManager,
            arrayOf(
                R.drawable.guide_1,
                R.drawable.guide_2,
                R.drawable.guide_3
            ).map {
                GuideFragment().apply {
                    imageResource = it
                }
            }
        )
        findViewById<ViewPager>(R.id.viewPager).apply {
            // A limit of 2 on either side keeps all three pages alive at once, so swiping never
            // recreates a fragment.
            offscreenPageLimit = 2
            adapter = pagerAdapter
        }
        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // The indicator only follows page selection; it is not changed while a swipe is
                // still in progress.
                findViewById<PageIndicatorView>(R.id.pageIndicatorView).setSelected(position)
                // The next button is only shown on the last page
                findViewById<Button>(R.id.nextBtn).visibility = if (position == pagerAdapter.count - 1)  View.VISIBLE else View.GONE
            }

        })
    }

    /**
     * Sets the not-first-time flag before leaving, so the splash screen routes to EntryActivity
     * instead of this guide on later launches. finish() takes the guide off the back stack.
     */
    fun toNext() {
        FirstTimeStore.setNotFirstTimeToApp()
        startActivity<EntryActivity>()
        finish()
    }
}
