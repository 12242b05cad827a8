/*
 * Shows the rescue service of the bound user's default vehicle and that vehicle's past rescue
 * cases. onCreate builds the screen and calls initData, which runs in a UI coroutine and awaits
 * the info request, fills the header, and only then starts and awaits the case request before
 * filling the list. Both fetch methods share one flow: a success returns data, an unauthorized
 * result signs out and throws, and any other failure goes through a fixed attitude. Because each
 * failure throws, a failed info request also stops the cases from loading.
 */
package com.tornevel.rescue.module.rescue

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.LayoutInflater

import androidx.recyclerview.widget.LinearLayoutManager

import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.RecyclerAdapter
import com.tornevel.rescue.base.asyncUI
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.dateFormat
import com.tornevel.rescue.extension.dateTimeFormat2
import com.tornevel.rescue.extension.singleClick
import com.tornevel.rescue.extension.takeLocalDateTime
import com.tornevel.rescue.module.rescue.dto.RescueCase
import com.tornevel.rescue.module.rescue.dto.RescueInfo
import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.dto.Vehicle
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.store.UserStore

import kotlinx.android.synthetic.main.activity_rescue_history.*
import kotlinx.android.synthetic.main.item_rescue_history.view.*

import org.jetbrains.anko.startActivity
import org.threeten.bp.LocalDateTime

import timber.log.Timber

class RescueHistoryActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarDark()
        setContentView(R.layout.activity_rescue_history)
        backIv.setOnClickListener { finish() }
        initData()
    }

    private fun initData() = launchUI {
        // The non-null assertion throws when the stored binding has no default vehicle, so this
        // screen needs one to be bound.
        val vehicle = UserStore.loadBinding().defaultVehicle!!

        insertRescueInfo(getRescueInfo(vehicle).await())

        // getRescueCases is only called after the info await returns, so the two requests run one
        // after the other.
        insertRescueCases(getRescueCases(vehicle).await())
    }

    private fun getRescueInfo(vehicle: Vehicle) = asyncUI {
        val result = RescueService.getRescueInfo(vehicle.vehicleId).await()
        // With the attitude fixed to TOAST, a failure that is not unauthorized shows the server
        // message as a toast and then throws, ending initData.
        val attitude = FailAttitude.TOAST
        if (result.success) {
            result.data
        } else {
            // An expired session signs the user out before failing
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
                FailAttitude.IGNORE -> RescueInfo::class.java.newInstance()
                FailAttitude.NULL -> throw Exception(result.message)
            }
        }
    }

    /**
     * Follows the same result handling as getRescueInfo, but yields the vehicle's case list for
     * insertRescueCases.
     */
    private fun getRescueCases(vehicle: Vehicle) = asyncUI {
        val result = RescueService.getRescueCases(vehicle.vehicleId).await()
        val attitude = FailAttitude.TOAST
        if (result.success) {
            result.data
        } else {
            // An expired session signs the user out before failing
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
                FailAttitude.IGNORE -> List::class.java.newInstance() as List<RescueCase>
                FailAttitude.NULL -> throw Exception(result.message)
            }
        }
    }

    private fun insertRescueInfo(rescueInfo: RescueInfo?) {
        // A successful result with null data leaves the header views as laid out.
        if (rescueInfo == null) return

        nameTv.text = rescueInfo.name
        // If service120 or its end date is missing, the safe-call chain yields null and the time
        // text is cleared.
        timeTv.text = rescueInfo.services?.service120?.endAt?.dateFormat()?.let { "服务有效期：$it" }
        nameGroup.setOnClickListener {
            val begin = rescueInfo.services?.service120?.beginAt?.takeLocalDateTime()
            val end = rescueInfo.services?.service120?.endAt?.takeLocalDateTime()
            // When either bound is missing, the tap does nothing at all.
            if (begin != null && end != null) {
                val now = LocalDateTime.now()
                // Both bounds are exclusive: with begin at 10:00 and end at 18:00, a tap at
                // exactly 10:00 fails isAfter and shows the out-of-period toast.
                if (now.isAfter(begin) && now.isBefore(end)) {
                    startActivity<RescueInfoActivity>()
                } else {
                    App.toast("不在服务有效期内")
                }
            }
        }
    }

    private fun insertRescueCases(cases: List<RescueCase>) {
        // The list header is shown only when at least one case exists.
        listHeaderTv.visibility = if (cases.isNotEmpty()) View.VISIBLE else View.GONE
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        val adapter = object : RecyclerAdapter<RescueCase>() {
            override fun createView(parent: ViewGroup, viewType: Int): View {
                return LayoutInflater.from(this@RescueHistoryActivity).inflate(R.layout.item_rescue_history, parent, false)
            }

            override fun View.bindView(data: RescueCase, position: Int) {
                rescueTitleTv.text = data.disposedAt.dateTimeFormat2()
                rescueContentTv.text = data.content
                // Each row opens the detail screen for that case's externalCaseId.
                singleClick {
                    RescueDetailActivity.start(this@RescueHistoryActivity, data.externalCaseId)
                }
            }
        }

        // The adapter receives a mutable copy of the cases before it is attached to the list.
        adapter.refreshAll(cases.toMutableList())
        recyclerView.adapter = adapter
    }
}
