/*
 * Indeterminate ProgressBar whose spinner is a frame animation of twelve mipmap images. The
 * animation is built in the only constructor, which takes an attribute set, so the view is created
 * through the two-argument form used by layout inflation.
 */
package com.tornevel.rescue.ui

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet
import android.widget.ProgressBar
import com.tornevel.rescue.R

class LoadingProgressBar : ProgressBar {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        makeAnimation()
    }

    private fun makeAnimation() {
        // Twelve frames at 100 ms each give one loop of 1.2 seconds, and an AnimationDrawable
        // repeats by default.
        val drawable = AnimationDrawable()
        drawable.addFrame(resources.getDrawable(R.mipmap.loading_01), 100)
        drawable.addFrame(resources.getDrawable(R.mipmap.loading_02), 100)
        drawable.addFrame(resources.getDrawable(R.mipmap.loading_03), 100)
        drawable.addFrame(resources.getDrawable(R.mipmap.loading_04), 100)
        drawable.addFrame(resources.getDrawable(R.mipmap.loading_05), 100)
        drawable.addFrame(resources.getDrawable(R.mipmap.loading_06), 100)
        drawable.addFrame(resources.getDrawable(R.mipmap.loading_07), 100)
        drawable.addFrame(resources.getDrawable(R.mipmap.loading_08), 100)
        drawable.addFrame(resources.getDrawable(R.mipmap.loading_09), 100)
        drawable.addFrame(resources.getDrawable(R.mipmap.loading_10), 100)
        drawable.addFrame(resources.getDrawable(R.mipmap.loading_11), 100)
        drawable.addFrame(resources.getDrawable(R.mipmap.loading_12), 100)

        // Replaces the bar's default indeterminate spinner, then starts the frames right away.
        indeterminateDrawable = drawable
        drawable.start()
    }
}
