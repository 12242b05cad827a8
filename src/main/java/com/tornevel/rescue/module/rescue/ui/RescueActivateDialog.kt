/*
 * Full-screen-themed dialog that asks the user to confirm activating rescue. Confirming hands
 * control to RescueActivateFlow, while closing only dismisses it.
 */
package com.tornevel.rescue.module.rescue.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView

import com.tornevel.rescue.R
import com.tornevel.rescue.module.rescue.RescueActivateFlow

class RescueActivateDialog(context: Context) : Dialog(context,R.style.DialogTheme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tapping outside the dialog dismisses it the same way the close icon does, without
        // starting the flow.
        setCanceledOnTouchOutside(true)
        setContentView(R.layout.dialog_rescue_activate)
        findViewById<Button>(R.id.okBtn).setOnClickListener {
            // The flow is started before dismiss(), using the dialog's own context.
            RescueActivateFlow.flowToNext(context)
            dismiss()
        }

        findViewById<ImageView>(R.id.closeIv).setOnClickListener {
            dismiss()
        }
    }
}
