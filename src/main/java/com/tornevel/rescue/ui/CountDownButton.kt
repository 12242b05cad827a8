package com.tornevel.rescue.ui

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/**
 * The "send code" button: after a code is sent it stays disabled for a minute, showing the seconds
 * left, then shows its own text again.
 */
class CountDownButton(context: Context, attrs: AttributeSet? = null) : AppCompatButton(context, attrs) {

    fun startCount() {
        // Captured before the first tick overwrites the text.
        val label = text
        isEnabled = false
        object : CountDownTimer(60_000, 1_000) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds up, so 59,001 ms left shows "60s" and the last tick never shows "0s".
                text = "${(millisUntilFinished + 999) / 1000}s"
            }

            override fun onFinish() {
                text = label
                isEnabled = true
            }
        }.start()
    }
}
