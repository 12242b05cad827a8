/*
 * Shows a themed, outside-tap-cancelable confirmation dialog whose OK button calls
 * RescueActivateFlow.flowToNext with the dialog's context and then dismisses, while the close icon
 * just dismisses.
 */
package com.tornevel.rescue.module.vehicle.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView

import com.tornevel.rescue.R
import com.tornevel.rescue.module.rescue.RescueActivateFlow

class VehicleCertifyDialog(context: Context) : Dialog(context, R.style.DialogTheme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCanceledOnTouchOutside(true)
        setContentView(R.layout.dialog_vehicle_certify)
        findViewById<Button>(R.id.okBtn).setOnClickListener {
            // Runs before dismiss(), so the flow step starts while this dialog is still showing.
            RescueActivateFlow.flowToNext(context)
            dismiss()
        }

        findViewById<ImageView>(R.id.closeIv).setOnClickListener { dismiss() }
    }

}
