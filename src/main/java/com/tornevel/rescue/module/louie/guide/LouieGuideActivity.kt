/*
 * A guide screen closes on the back icon and, on the next button, opens LouieWifiActivity and
 * closes itself. On creation it restyles the subtitle so that its bracketed tail appears lighter.
 */
package com.tornevel.rescue.module.louie.guide

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.extension.singleClick
import kotlinx.android.synthetic.main.activity_louie_guide.*
import org.jetbrains.anko.internals.AnkoInternals

class LouieGuideActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_louie_guide)
        initView()
    }

    private fun initView() {
        setStatusBarDark()
        backIv.singleClick { finish() }
        nextBtn.singleClick { next() }
        changeColorOfSubtitle()
    }

    // 从全角括号开始到结尾的文字显示为浅色
    private fun changeColorOfSubtitle() {
        val content = subtitleTv.text.toString()
        val contentBuilder = SpannableString(content)
        // Black at alpha 77 of 255, about 30% opacity, gives the lighter tone.
        val colorSpan = ForegroundColorSpan(Color.argb(77, 0, 0, 0))
        // For "标题（说明）" the index is 2, so the span covers indices 2 to 6, the bracket through the
        // end.
        val spanStart = content.indexOfFirst { it == '（' }
        val spanEnd = content.length
        // With SPAN_EXCLUSIVE_EXCLUSIVE, text later inserted at either edge of the range does not
        // take the colour.
        contentBuilder.setSpan(colorSpan, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        subtitleTv.text = contentBuilder
    }

    private fun next() {
        AnkoInternals.internalStartActivity(this, LouieWifiActivity::class.java, emptyArray())
        // Finishing the guide means back navigation from the Wi-Fi screen does not return here.
        finish()
    }
}
