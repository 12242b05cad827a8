/*
 * Shows a themed notice dialog from dialog_vehicle_tip that closes on an outside tap or its OK
 * text.
 */
package com.tornevel.rescue.module.vehicle.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView

import com.tornevel.rescue.R

class VehicleTipDialog(context: Context) : Dialog(context, R.style.DialogTheme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCanceledOnTouchOutside(true)
        setContentView(R.layout.dialog_vehicle_tip)
        // OK only dismisses; nothing is passed back to the caller.
        findViewById<TextView>(R.id.okTv).setOnClickListener {
            dismiss()
        }
    }

}
