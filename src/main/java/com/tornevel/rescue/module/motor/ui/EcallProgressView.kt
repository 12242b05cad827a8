/*
 * Works as a hold-to-confirm button: pressing starts a five-second animation that sweeps a red pie
 * wedge clockwise from the top, under a button bitmap. Releasing or cancelling the touch stops it.
 * When the animation ends, ecallExecuteListener fires only if progress passed 99, then progress
 * resets to 0 and the view redraws. In init, if the context is a TaskBinder, a UI coroutine waits
 * on a deferred that the first onSizeChanged completes, then invalidates.
 */
package com.tornevel.rescue.module.motor.ui

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.tornevel.rescue.R
import com.tornevel.rescue.base.TaskBinder
import com.tornevel.rescue.base.launchUI

import kotlinx.coroutines.CompletableDeferred

class EcallProgressView(context: Context, attributeSet: AttributeSet) :
  View(context, attributeSet) {
  var ecallExecuteListener: () -> Unit = {}
  private var progress = 0f
  /**
   * Completed on the first size change; later complete calls have no effect.
   */
  private val sizedCompletableDeferred = CompletableDeferred<Unit>()
  private val paint: Paint
  private val rectF = RectF()
  private var rect = Rect()
  private val bitmap: Bitmap
  private var progressAnimator: ValueAnimator? = null
  private val taskBinder get() = context as? TaskBinder

  init {
    paint = Paint()
    paint.apply {
      isAntiAlias = true
      color = Color.parseColor("#ff0000")
      this.style = Paint.Style.FILL
    }
    bitmap = BitmapFactory.decodeResource(resources, R.drawable.motor_ecall_btn)
    taskBinder?.launchUI {
      sizedCompletableDeferred.await()
      invalidate()
    }
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    rectF.set(0f, 0f, w.toFloat(), h.toFloat())
    // rect gets the float bounds rounded outward and is reused as the bitmap source and
    // destination.
    rectF.roundOut(Rect().also { rect = it })
    sizedCompletableDeferred.complete(Unit)
  }

  override fun onDraw(canvas: Canvas?) {
    super.onDraw(canvas)
    // progress runs from 0 to 100, so 25 gives a 90° wedge and 100 a full circle; the -90 start
    // puts it at 12 o'clock.
    val drawAngle = progress * 360 / 100
    canvas?.drawArc(rectF, -90f, drawAngle, true, paint)
    // Using the same view-sized rect as source and destination draws that region of the bitmap at
    // 1:1, without scaling.
    canvas?.drawBitmap(bitmap, rect, rect, paint)
  }

  override fun onTouchEvent(event: MotionEvent?): Boolean {
    when (event?.action) {
      MotionEvent.ACTION_DOWN -> {
        startProgress()
      }
      MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
        cancelProgress()
      }
    }
    // Consuming every event keeps the UP and CANCEL events coming to this view after DOWN.
    return true
  }

  // Only fires when the press was held until the animation (almost) completed
  private fun longPressedToStartEcall() {
    if (progress > 99) {
      ecallExecuteListener.invoke()
    }
  }

  private fun startProgress() {
    progressAnimator = ValueAnimator.ofFloat(0f, 100f).apply {
      duration = 5 * 1000
      addUpdateListener {
        // Cancelling also fires onAnimationEnd, but progress is then usually below 99, so release
        // before 5 s never starts the call; either way the end resets and redraws the progress.
        progress = it.animatedValue.toString().toFloat()
        this@EcallProgressView.postInvalidate()
      }
      addListener(object : Animator.AnimatorListener {
        override fun onAnimationEnd(animation: Animator) {
          longPressedToStartEcall()
          this@EcallProgressView.progress = 0f
          this@EcallProgressView.invalidate()
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {
        }
      })
      start()
    }
  }

  private fun cancelProgress() {
    progressAnimator?.cancel()
    // Dropping the reference lets the next press build a fresh animator.
    progressAnimator = null
  }
}
