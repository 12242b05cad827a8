/*
 * Draws a circular progress ring: a full circle in one color, with an arc in a second color over
 * it that starts at the top and sweeps clockwise through angle. setProcess turns a 0–100 value
 * into angle and redraws. It does this either at once or by counting up from 0 over two seconds,
 * reporting each step to the listener. onMeasure forces a square, so onDraw can work from width
 * alone.
 */
package com.tornevel.rescue.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.animation.LinearInterpolator

import com.tornevel.rescue.R

import org.jetbrains.anko.dip

import kotlin.math.min

class CycleProgressView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * These are color resource ids, not color values; init resolves them through
     * resources.getColor.
     */
    private val firstColor = R.color.color_recy_process_bg
    private val secondColor = R.color.theme_bg

    /**
     * init replaces the 45 with 15dp in pixels, which becomes the stroke width of both ring
     * paints.
     */
    private var chainWidth = 45

    private var mPaint: Paint
    private var mColorPaint: Paint

    private var mTextPaint: Paint

    private var angle: Float = 0f
    private var mProcessValue: String = "0"

    private var mOnCycleProgressChangeListener: OnCycleProgressChangeListener? = null

    init {
        chainWidth = context.dip(15)

        mPaint = Paint()
        mPaint.isAntiAlias = true
        mPaint.isDither = true
        mPaint.style = Paint.Style.STROKE
        mPaint.strokeWidth = chainWidth.toFloat()
        mPaint.color = resources.getColor(firstColor)

        mColorPaint = Paint()
        mColorPaint.isAntiAlias = true
        mColorPaint.isDither = true
        mColorPaint.style = Paint.Style.STROKE
        mColorPaint.strokeWidth = chainWidth.toFloat()
        mColorPaint.color = resources.getColor(secondColor)
        // The round cap gives the progress arc rounded ends, while the background circle keeps the
        // default flat cap.
        mColorPaint.strokeCap = Paint.Cap.ROUND

        mTextPaint = Paint()
        mTextPaint.isAntiAlias = true
        mTextPaint.isDither = true
        mTextPaint.color = resources.getColor(R.color.white)
        mTextPaint.textSize = 120F
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // The smaller of the offered width and height is used for both sides, so 400×600 becomes
        // 400×400.
        setMeasuredDimension(min(width, height), min(height, width))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val r = width / 2
        val cy = width / 2
        val cx = r
        // The path is inset by half the stroke so the stroke, which is drawn centered on the path,
        // stays inside the view. With width 300 and chainWidth 45, the radius is 150 − 22 = 128 by
        // integer division.
        val radius = cx - chainWidth / 2
        canvas.drawCircle(cx.toFloat(), cy.toFloat(), radius.toFloat(), mPaint)
        // The arc's rectangle matches the circle's bounds; r equals cy, so the bottom edge is cy +
        // radius. A start of −90° is the top, and a positive angle sweeps clockwise.
        canvas.drawArc(
            RectF(
                (cx - radius).toFloat(),
                (cy - radius).toFloat(),
                (cx + radius).toFloat(),
                (r + radius).toFloat()
            ), -90f, angle, false, mColorPaint
        )
    }

    fun setProcess(process: Int) {
        var p = process
        if (p < 0) {
            p = 0
        } else if (p > 100) {
            p = 100
        }
        // The value is clamped to 0–100 first, so 75 becomes 270° and 150 becomes a full 360°.
        angle = p * 360f / 100 * 1.0f
        invalidate()
    }

    fun setProcess(process: Int, useAnimation: Boolean) {
        var p = process
        if (useAnimation) {
            if (p < 0) {
                p = 0
            } else if (p > 100) {
                p = 100
            }
            // Each call animates from 0, not from the current angle. Each update sets angle and
            // mProcessValue, passes the step as a string to the listener, then redraws.
            val valueAnim = ValueAnimator.ofInt(0, p)
            valueAnim.addUpdateListener { animation ->
                val animatedValue = animation.animatedValue as Int
                mProcessValue = "$animatedValue"
                Log.i("cycleView", "animationValue: $animatedValue")
                angle = animatedValue * 360f / 100 * 1.0f
                Log.i("cycleView", "angle: $angle")
                mOnCycleProgressChangeListener?.onCycleProgressChange("$animatedValue")
                invalidate()
            }
            valueAnim.duration = 2000
            valueAnim.interpolator = LinearInterpolator()
            valueAnim.start()
        } else {
            // This passes the unclamped value; the single-argument overload clamps it.
            setProcess(process)
        }
    }

    fun setOnCycleProgressChangeListener(listener: OnCycleProgressChangeListener) {
        mOnCycleProgressChangeListener = listener
    }

    interface OnCycleProgressChangeListener {
        fun onCycleProgressChange(value: String)
    }
}
