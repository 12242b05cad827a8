/*
 * Vertical bar that fills from the bottom by a fraction of its height, using a top-to-bottom
 * gradient over a light grey rounded track. setColors and setPercent recompute the rectangles and
 * shader from the current size. onSizeChanged repeats that once the real size is known.
 */
package com.tornevel.rescue.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import org.jetbrains.anko.dip

class TripEventBarView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private val paint = Paint().apply {
        isAntiAlias = true
    }
    private val rect = RectF()

    private val bgPaint = Paint().apply {
        isAntiAlias = true
        color = Color.parseColor("#EFEFEF")
    }
    private var bgRect = RectF()

    private var percent = 0F
    private var startColor = 0
    private var endColor = 0

    // Drawing is skipped until the view has received its size
    private var lock = true

    fun setColors(startColor: Int, endColor: Int) {
        this.startColor = startColor
        this.endColor = endColor
        prepare()
        postInvalidate()
    }

    fun setPercent(percent: Float) {
        this.percent = percent
        prepare()
        postInvalidate()
    }

    private fun prepare() {
        // The gradient spans the full height, not just the filled part, so a pixel's color depends
        // on its position and not on percent.
        paint.shader = LinearGradient(0F, 0F, 0F, height.toFloat(), startColor, endColor, Shader.TileMode.CLAMP)

        bgRect.apply {
            left = 0F
            top = 0F
            right = width.toFloat()
            bottom = height.toFloat()
        }

        rect.apply {
            left = 0F
            // percent is a fraction: with height 200 and percent 0.25, top is 150 and the bottom
            // 50 pixels are filled.
            top = height.toFloat() * (1 - percent)
            right = width.toFloat()
            bottom = height.toFloat()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        lock = false
        prepare()
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (lock) {
            return
        }
        // Both shapes use a 5dp corner radius, and the fill is drawn over the track.
        val r = context.dip(5).toFloat()
        canvas.drawRoundRect(bgRect, r, r, bgPaint)
        canvas.drawRoundRect(rect, r, r, paint)
    }
}
