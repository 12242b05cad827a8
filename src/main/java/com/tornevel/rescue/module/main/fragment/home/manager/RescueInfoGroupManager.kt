/*
 * Drives the home screen's rescue panel inside the given FrameLayout, showing either a
 * safe-driving statement or, during an active rescue, a collapsible group with an address and a
 * case list. A HomeInfo.EcallRes is mapped into RescueWrapper, and showRescue reads it to pick the
 * view state. switch animates the arrow rotation and the info-text height together, with the
 * switch ImageView's tag as the shared expanded flag and textHeight as the target height.
 * showRescue must run before any click reaches switch, since switch casts that tag to Boolean.
 */
package com.tornevel.rescue.module.main.fragment.home.manager

import android.animation.ValueAnimator
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.tornevel.rescue.R
import com.tornevel.rescue.base.TaskBinder
import com.tornevel.rescue.base.asyncIO
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.dateTimeFormat
import com.tornevel.rescue.network.rescue.HomeInfo
import com.tornevel.rescue.util.MapUtil

import kotlinx.coroutines.Job

class RescueInfoGroupManager(val taskBinder: TaskBinder, val frameLayout: FrameLayout) {

    data class RescueWrapper(
        val rescuing: Boolean,
        val statement: String,
        val address: String,
        val caseListString: String,
        val caseCount: Int
    ) {
        companion object {
            operator fun invoke(ecallRes: HomeInfo.EcallRes): RescueWrapper {
                // Whether a rescue is active depends only on gps being non-null, so the empty
                // address fallback only occurs when not rescuing.
                val rescuing = ecallRes.gps != null
                val statement = "您已经安全行驶了 ${ecallRes.protectedDays} 天"
                val address = ecallRes.gps ?: ""
                // Each case becomes one line of formatted time and status, and a null list gives
                // empty text and a count of 0.
                val caseListString = ecallRes.caseStatuses?.joinToString(separator = "\n") {
                    "${it.disposedAt.dateTimeFormat()}  ${it.receiptStatus}"
                } ?: ""
                val caseCount = ecallRes.caseStatuses?.size ?: 0
                return RescueWrapper(
                    rescuing,
                    statement,
                    address,
                    caseListString,
                    caseCount
                )
            }
        }
    }

    /**
     * The panel starts in the non-rescue state until showRescue is called.
     */
    init {
        frameLayout.findViewById<TextView>(R.id.statementTv).visibility = View.VISIBLE
        frameLayout.findViewById<LinearLayout>(R.id.rescueGroup).visibility = View.GONE
    }

    /**
     * Holds the expanded pixel height of rescueInfoTv, which showRescue sets and switch reads; for
     * example, 3 cases at a 40px line height give 120.
     */
    var textHeight = 0
    fun showRescue(
        rescue: RescueWrapper
    ) {
        if (rescue.rescuing.not()) {
            //没有正在救援的订单时
            frameLayout.findViewById<TextView>(R.id.statementTv).visibility = View.VISIBLE
            frameLayout.findViewById<LinearLayout>(R.id.rescueGroup).visibility = View.GONE
            frameLayout.findViewById<TextView>(R.id.statementTv).text = rescue.statement
        } else {
            //有正在救援的订单时
            frameLayout.findViewById<TextView>(R.id.statementTv).visibility = View.GONE
            frameLayout.findViewById<LinearLayout>(R.id.rescueGroup).visibility = View.VISIBLE
            // gps is read as "longitude,latitude": part 1 is passed as latitude and part 0 as
            // longitude, and input with no comma or non-numeric parts throws here.
            val address = rescue.address.split(",")
            frameLayout.findViewById<TextView>(R.id.rescueTitleTv).bindLocationTextView(
                address[1].toDouble(),
                address[0].toDouble()
            )
            frameLayout.findViewById<TextView>(R.id.rescueInfoTv).apply {
                text = rescue.caseListString
                textHeight = rescue.caseCount * lineHeight
            }

            // The tag is flipped here so that switch(0) flips it back, which keeps the current
            // state: null or false ends collapsed with false, and true stays expanded at the new
            // textHeight.
            frameLayout.findViewById<ImageView>(R.id.switchIv).tag =
                frameLayout.findViewById<ImageView>(R.id.switchIv).tag.let {
                    return@let if (it is Boolean) {
                        !it
                    } else {
                        true
                    }
                }
            switch(0)
            // Setting the listener again replaces the old one, so each click toggles only once.
            frameLayout.findViewById<ImageView>(R.id.switchIv).setOnClickListener {
                switch()
            }
        }
    }

    private fun switch(time: Long = 250L) {
        // A tag of true means expanded: it rotates 180 to 0 and shrinks to 0, while false rotates
        // 0 to 180 and grows to textHeight.
        val isShow = frameLayout.findViewById<ImageView>(R.id.switchIv).tag as Boolean
        frameLayout.findViewById<ImageView>(R.id.switchIv).tag = !isShow
        val (from, to) = isShow.let {
            if (it) Pair(180f, 0f)
            else Pair(0f, 180f)
        }
        val (from1, to1) = isShow.let {
            if (it) Pair(textHeight, 0)
            else Pair(0, textHeight)
        }
        ValueAnimator.ofFloat(from, to).apply {
            duration = time
            addUpdateListener {
                val value = it.animatedValue as Float
                frameLayout.findViewById<ImageView>(R.id.switchIv).rotation = value
            }
        }.start()
        ValueAnimator.ofInt(from1, to1).apply {
            duration = time
            addUpdateListener {
                val value = it.animatedValue as Int
                frameLayout.findViewById<TextView>(R.id.rescueInfoTv).run {
                    // Reassigning layoutParams triggers a relayout, so each animated height
                    // appears on screen.
                    this.layoutParams = this.layoutParams.apply {
                        this.height = value
                    }
                }
            }
        }.start()
    }

    /**
     * 从经纬度解析地址并显示到TextView
     */
    private fun TextView.bindLocationTextView(latitude: Double, longitude: Double): Job {
        // The placeholder text shows at once, then await suspends the UI coroutine until the IO
        // lookup finishes, and the result replaces the text.
        return taskBinder.launchUI {
            text = "获取地址中.."
            val address = taskBinder.asyncIO {
                MapUtil.getAddressFromLocate(
                    context, latitude, longitude
                )
            }
            text = "当前救援：${address.await().formatAddress}"
        }
    }

}
