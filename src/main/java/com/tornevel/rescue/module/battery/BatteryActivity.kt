/*
 * Shows one battery reading passed in the launch intent. start puts the Voltage under KEY_VOLTAGE,
 * the lazy property reads it back on first use inside initView, and initView paints the screen
 * from it: a gradient background, the voltage text in the code's color, and the state and tip
 * texts.
 */
package com.tornevel.rescue.module.battery

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.extension.singleClick
import kotlinx.android.synthetic.main.activity_battery.*
import org.jetbrains.anko.startActivity

class BatteryActivity : BaseActivity() {

    /**
     * Resolved on the first access in initView; an intent without this extra makes the non-null
     * cast throw, so launch through start.
     */
    private val voltage: Voltage by lazy {
        intent.getSerializableExtra(KEY_VOLTAGE) as Voltage
    }

    companion object {
        private const val KEY_VOLTAGE: String = "voltage"

        fun start(context: Context, voltage: Voltage) {
            context.startActivity<BatteryActivity>(KEY_VOLTAGE to voltage)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_battery)
        initView()
    }

    private fun initView() {
        backIv.singleClick { finish() }

        val drawable = GradientDrawable()
        drawable.colors = voltage.colors
        background.background = drawable

        voltageTv.setTextColor(voltage.color)
        // voltageDesc already rounds to one decimal, so a voltage of 12345 is shown as "12.3V".
        voltageTv.text = voltage.voltageDesc + "V"

        batteryStatusTv.text = voltage.state

        batteryTipTv.text = voltage.tip
    }
}
