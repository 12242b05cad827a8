/*
 * Binds a card view to a summary of three figures and a click target. insertData fills the text
 * views, and setUrl stores the link and message that the click listener reads later. A click opens
 * the link in WebViewActivity when one is set, otherwise it toasts the stored message or a default
 * one.
 */
package com.tornevel.rescue.module.main.fragment.home.manager

import android.widget.TextView
import androidx.cardview.widget.CardView
import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.ui.WebViewActivity

class GreenTravelerManager(val cardView: CardView) {
    private var url: String? = null
    private var msg: String? = null

    init {
        cardView.setOnClickListener { view ->
            url?.let {
                WebViewActivity.startGreenTraveler(view.context, it)
            } ?: run {
                App.toast(msg ?: "认证车辆、激活设备后，才可以使用绿行者服务")
            }
        }
    }

    fun insertData(mung: Int, allPollutant: Int, co2: Int) {
        cardView.findViewById<TextView>(R.id.mungTv).text = mung.toString()

        cardView.findViewById<TextView>(R.id.reduceTv)
            .setValueAndUnit(allPollutant, cardView.findViewById(R.id.reduceUnitTv))
        cardView.findViewById<TextView>(R.id.co2Tv)
            .setValueAndUnit(co2, cardView.findViewById(R.id.co2UnitTv))
    }

    fun setUrl(url: String?, msg: String?) {
        this.url = url
        this.msg = msg
    }

    /**
     * Divides by 1000 and shows two decimals with the unit kg, e.g. 1234 becomes "1.23".
     */
    private fun TextView.setValueAndUnit(value: Int, unitTextView: TextView) {
        this.text = String.format("%.2f", value / 1000f)
        unitTextView.text = "kg"
    }
}
