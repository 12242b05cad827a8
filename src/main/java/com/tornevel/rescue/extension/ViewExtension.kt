package com.tornevel.rescue.extension

import android.view.View

fun View.singleClick(onClickListener: (View: View) -> Unit) {
    // Each call keeps its own timestamp; starting at 0 lets the first click through.
    var lastTime = 0L
    this.setOnClickListener(View.OnClickListener {
        // ignore clicks within 500 ms of the last accepted one
        val curTime = System.currentTimeMillis()
        if (curTime - lastTime > 500) {
            lastTime = curTime
            onClickListener.invoke(it)
        }
    }
    )
}

fun <T : View, R> T.removeDuplicate(time: Long = 500, block: (T) -> R): R? {
    // the view's tag marks a run in progress until the delay has passed
    return if (this.tag == true) {
        null
    } else {
        this.tag = true
        val res = block.invoke(this)
        this.postDelayed({ this.tag = false }, time)
        res
    }
}

fun Array<View>.setOnClickListener(onClickListener: View.OnClickListener) {
    this.forEach {
        it.setOnClickListener(onClickListener)
    }
}
