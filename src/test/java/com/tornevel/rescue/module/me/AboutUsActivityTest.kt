/*
 * Checks that the about screen shows the version text, and that tapping the agreement row starts
 * the web view screen with the terms address as its URL extra.
 */
package com.tornevel.rescue.module.me

import android.view.View
import android.widget.TextView
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import com.tornevel.rescue.ui.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class AboutUsActivityTest : AppTest() {

    @Test
    fun showsTheVersionAndOpensTheAgreement() {
        val screen = start(AboutUsActivity::class.java)
        assertEquals("V1.3.5", screen.findViewById<TextView>(R.id.versionTv).text)
        screen.findViewById<View>(R.id.agreementTv).performClick()
        val next = nextStarted()
        // The !! makes the test fail with a null pointer error if the started intent names no
        // component.
        assertEquals(WebViewActivity::class.java.name, next.component!!.className)
        assertEquals("http://terms.example/app/", next.getStringExtra(WebViewActivity.WEB_VIEW_URL))
    }
}
