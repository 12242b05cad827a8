/*
 * Shows the status history of one rescue case as a vertical list. Callers open the screen through
 * start, which passes the case ID as an intent extra. onCreate sets up the layout and the back
 * button, then getCaseDetail runs in a UI coroutine: it reads that extra, awaits the service
 * request, and on success fills an adapter with each status's time and receipt text. Failures stop
 * the coroutine before the list is built.
 */
package com.tornevel.rescue.module.rescue

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.RecyclerAdapter
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.dateTimeFormat
import com.tornevel.rescue.module.rescue.dto.RescueStatus
import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.rescue.RescueService

import kotlinx.android.synthetic.main.activity_rescue_detail.*
import kotlinx.android.synthetic.main.item_rescue_status.view.*

import org.jetbrains.anko.startActivity

import timber.log.Timber

class RescueDetailActivity: BaseActivity() {

    companion object {
        /**
         * Extra key shared by start and getCaseDetail, so both must use this same string.
         */
        private const val CASE_ID = "caseId"

        fun start(context: Context, caseId: String) {
            context.startActivity<RescueDetailActivity>(CASE_ID to caseId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarDark()
        setContentView(R.layout.activity_rescue_detail)

        backIv.setOnClickListener {
            finish()
        }

        // Called after setContentView so backIv and statusRv already exist when the result
        // arrives.
        getCaseDetail()
    }

    private fun getCaseDetail() = launchUI {
        val caseId = intent.getStringExtra(CASE_ID)
        val caseDetail = RescueService.getCaseDetail(caseId)
        // Fixed to TOAST, so a failure other than 401 shows the message and then throws.
        val attitude = FailAttitude.TOAST
        val result = caseDetail.await()
        // Failed requests sign out on 401, otherwise are handled according to the chosen attitude
        val statuses = if (result.success) {
            result.data
        } else {
            if (result.unauthorized) {
                App.signout()
                // Throwing ends the coroutine here, so no list is shown after sign-out.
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
                FailAttitude.IGNORE -> List::class.java.newInstance() as List<RescueStatus>
                FailAttitude.NULL -> throw Exception(result.message)
            }
        }
        val adapter = object : RecyclerAdapter<RescueStatus>() {
            override fun createView(parent: ViewGroup, viewType: Int): View = LayoutInflater.from(this@RescueDetailActivity).inflate(R.layout.item_rescue_status, parent, false)

            override fun View.bindView(data: RescueStatus, position: Int) {
                // Title shows disposedAt passed through dateTimeFormat; content shows
                // receiptStatus as is.
                rescueTitleTv.text = data.disposedAt.dateTimeFormat()
                rescueContentTv.text = data.receiptStatus
            }
        }
        // toMutableList hands the adapter a new mutable copy of statuses.
        adapter.refreshAll(statuses.toMutableList())

        // The layout manager and adapter are set only once a status list has been obtained.
        statusRv.layoutManager = LinearLayoutManager(this@RescueDetailActivity)
        statusRv.adapter = adapter
    }
}
