package com.tornevel.rescue.module.motor.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button

import com.tornevel.rescue.R

/**
 * Tells the rider that the E-Call was sent; the close button and tapping outside dismiss it.
 */
class EcallSuccessDialog(context: Context) : Dialog(context, R.style.DialogTheme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A tap outside the dialog dismisses it, just as the close button does.
        setCanceledOnTouchOutside(true)
        setContentView(R.layout.dialog_ecall_success)
        // findViewById works only after setContentView, so these two lines must stay in this
        // order.
        findViewById<Button>(R.id.closeBtn).setOnClickListener { dismiss() }
    }
}
