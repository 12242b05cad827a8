/*
 * Serves as the main screen that hosts three tabbed pages, but first checks the stored binding and
 * sends users with no vehicles to vehicle creation instead. When vehicles exist, it builds a
 * ViewPager of home, trip and me fragments kept in sync with a TabView, then marks the stored user
 * as active. A fence id passed in the intent, at creation or through onNewIntent, triggers a
 * dialog. Answering yes reports the fence as ignored to the server, and answering no opens the
 * location screen. The me fragment reference saved during pager setup lets setMung and
 * setMessageCount forward values to it.
 */
package com.tornevel.rescue.module.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.MaterialDialog
import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.BaseFragment
import com.tornevel.rescue.base.PagerAdapter
import com.tornevel.rescue.base.launch
import com.tornevel.rescue.module.main.fragment.MeFragment
import com.tornevel.rescue.module.main.fragment.home.HomeFragment
import com.tornevel.rescue.module.main.fragment.trip.TripFragment
import com.tornevel.rescue.module.motor.MotorLocationActivity
import com.tornevel.rescue.module.vehicle.CreateAndCertifyVehicleActivity
import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.store.UserStore
import com.tornevel.rescue.ui.TabView
import kotlinx.coroutines.Job
import org.jetbrains.anko.startActivity
import timber.log.Timber

class MainActivity : BaseActivity() {
    companion object {
        /**
         * The same key is used to write the extra in startForVehicleStartEvent and to read it in
         * checkFenceId.
         */
        private val KEY_FENCE_ID = "fence_id"

        fun startForVehicleStartEvent(context: Context, fenceId: String) {
            context.startActivity<MainActivity>(KEY_FENCE_ID to fenceId)
        }
    }

    /**
     * Stays null when onCreate returns early for a missing vehicle, so both setters then do
     * nothing.
     */
    private var meFragment: MeFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (application as? App)?.initSdks()
        val binding = UserStore.loadBinding()
        // Without a bound vehicle the user has to create and certify one first
        if (binding.vehicles.isNullOrEmpty()) {
            startActivity<CreateAndCertifyVehicleActivity>()
            finish()
            // Returning before setContentView keeps the pager and tab lookups from running without
            // the layout.
            return
        }
        setContentView(R.layout.activity_main)
        initPager(savedInstanceState)
        initTab()

        val userId = UserStore.loadUserInfo().userId
        App.getInstance().userIdActive(userId)
        checkFenceId(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        checkFenceId(intent)
    }

    private fun initPager(savedInstanceState: Bundle?) {
        val pager = findViewById<ViewPager>(R.id.contentViewPager)
        // With three pages, a limit of 2 keeps every page alive from any position.
        pager.offscreenPageLimit = 2
        // After a restore, reuse the fragments the FragmentManager already recreated
        val vpAdapter = PagerAdapter(supportFragmentManager, listOf<BaseFragment>(
                (if (savedInstanceState != null)
                    supportFragmentManager.fragments.firstOrNull { it is HomeFragment } as HomeFragment?
                else null)
                        ?: HomeFragment::class.java.newInstance(),
                (if (savedInstanceState != null)
                    supportFragmentManager.fragments.firstOrNull { it is TripFragment } as TripFragment?
                else null)
                        ?: TripFragment::class.java.newInstance(),
                ((if (savedInstanceState != null)
                    supportFragmentManager.fragments.firstOrNull { it is MeFragment } as MeFragment?
                else null)
                        ?: MeFragment::class.java.newInstance()).also { meFragment = it }
        ))
        // The list order sets the page indexes (0 home, 1 trip, 2 me), which must match the tab
        // items and the position check below.
        pager.adapter = vpAdapter
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Index 2 is the me page, which is the only one that gets a dark status bar.
            override fun onPageSelected(position: Int) {
                if (position == 2) {
                    setStatusBarDark()
                } else {
                    setStatusBarLight()
                }
                // Swiping changes the page, so the tab highlight is updated here to follow it.
                val view = findViewById<TabView>(R.id.tabView)
                view.setSelectedIndex(position)
            }
        })
    }

    private fun initTab() {
        val view = findViewById<TabView>(R.id.tabView)
        val pager = findViewById<ViewPager>(R.id.contentViewPager)
        view.bindViewPager(pager)
        // Item order must match the pager's fragment order so each tab points at the right page.
        view.addItems(R.drawable.selector_tab_home to "首页",
                R.drawable.selector_tab_trip to "行程",
                R.drawable.selector_tab_mine to "我的")
        view.setSelectedIndex(0)
    }

    private fun checkFenceId(intent: Intent?) {
        val fenceId = intent?.getStringExtra(KEY_FENCE_ID)
        // A missing or empty extra is skipped, so ordinary launches show no dialog.
        if (!fenceId.isNullOrEmpty()) showVehicleStartDialog(fenceId)
    }

    private fun showVehicleStartDialog(fenceId: String) {
        // The dialog asks whether the owner is driving the started vehicle. Yes reports the fence
        // as ignored, and no opens the vehicle location screen.
        MaterialDialog.Builder(this)
                .title("您的车辆已点火")
                .content("是否本人驾驶？")
                .positiveText("是")
                .negativeText("否")
                .onPositive { _, _ -> ignoreFence(fenceId) }
                .onNegative { _, _ ->
                    startActivity<MotorLocationActivity>()
                }
                .show()
    }

    /**
     * The request is awaited inside a coroutine, and a successful result's data is not used. An
     * unauthorized result signs the user out and throws. Because attitude is fixed at TOAST, any
     * other failure shows the message as a toast and then throws.
     */
    private fun ignoreFence(fenceId: String): Job = launch {
        val deferred = RescueService.ignoreFenceFromPush(fenceId)
        val attitude = FailAttitude.TOAST
        val result = deferred.await()
        if (result.success) {
            result.data
        } else {
            if (result.unauthorized) {
                App.signout()
                throw Exception(result.message)
            }
            when (attitude) {
                FailAttitude.LOG -> {
                    Timber.i(result.message)
                    throw Exception(result.message)
                }
                FailAttitude.TOAST -> {
                    App.toast(result.message)
                    throw Exception(result.message)
                }
                FailAttitude.IGNORE -> Unit::class.java.newInstance()
                FailAttitude.NULL -> throw Exception(result.message)
            }
        }
    }

    /**
     * Forwards the value only if the me fragment was created in initPager.
     */
    fun setMung(mung: Int) {
        meFragment?.setMung(mung)
    }

    /**
     * Forwards the count to the me fragment, doing nothing if it was never created.
     */
    fun setMessageCount(msgCount: Int) {
        meFragment?.setMessageCount(msgCount)
    }
}
