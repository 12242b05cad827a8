/*
 * Full-screen modal loading indicator that shows a spinning CircularProgressDrawable inside the
 * ImageView of the dialog_loading layout. The drawable is built once, by whichever of onCreate or
 * show runs first. It is then restarted on each show and stopped on each dismiss.
 */
package com.tornevel.rescue.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.tornevel.rescue.R

class LoadingDialog(context: Context) : Dialog(context, R.style.Loading) {

    private var progress: CircularProgressDrawable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fills the screen so the dialog covers the content behind it.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if (progress == null) {
            init()
        }
    }

    private fun init() {
        setContentView(R.layout.dialog_loading)

        progress = CircularProgressDrawable(context)
        progress!!.strokeWidth = 10f;
        progress!!.strokeCap = Paint.Cap.ROUND;
        progress!!.centerRadius = 50f;
        progress!!.setBackgroundColor(Color.TRANSPARENT)
        progress!!.setColorSchemeColors(Color.parseColor("#006ff6"))
        progress!!.setStartEndTrim(0F, 200F);
        progress!!.setStyle(CircularProgressDrawable.DEFAULT)
        progress!!.start()

        findViewById<ImageView>(R.id.loadingIv).setImageDrawable(progress)
    }

    override fun show() {
        progress?.run {
            start()
        } ?: apply {
            init()
        }
        super.show()
    }

    /**
     * Stopping the drawable ends its animation while the dialog is hidden, and the next show
     * restarts it.
     */
    override fun dismiss() {
        progress?.stop()
        super.dismiss()
    }
}
