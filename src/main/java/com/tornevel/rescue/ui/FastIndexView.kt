/*
 * Splits the view's height into 26 equal bands, draws one letter centred in each, and maps a
 * touch's y to a band. The last reported index is remembered so only a change of band calls the
 * listener; any action other than DOWN or MOVE clears it.
 */
package com.tornevel.rescue.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * The letter index beside a list: A to Z from top to bottom. Touching or sliding over it reports
 * the letter under the finger, once per change of letter.
 */
class FastIndexView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val letters = ('A'..'Z').map { it.toString() }
    private var listener: (String) -> Unit = {}
    private var touchedIndex = -1
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        textAlign = Paint.Align.CENTER
        textSize = 12 * resources.displayMetrics.scaledDensity
    }

    fun setOnIndexChangeListener(listener: (String) -> Unit) {
        this.listener = listener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cell = height.toFloat() / letters.size
        letters.forEachIndexed { i, letter ->
            canvas.drawText(letter, width / 2f, cell * i + (cell + paint.textSize) / 2, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // For a 520-pixel view a band is 20 pixels, so y = 45 gives 45 * 26 / 520 = 2.25,
                // index 2, "C"; y above the top or below the bottom is clamped to "A" or "Z".
                val index = (event.y * letters.size / height).toInt().coerceIn(0, letters.size - 1)
                if (index != touchedIndex) {
                    touchedIndex = index
                    listener(letters[index])
                }
            }
            else -> touchedIndex = -1
        }
        // Consuming every event keeps MOVE events coming after DOWN.
        return true
    }
}
