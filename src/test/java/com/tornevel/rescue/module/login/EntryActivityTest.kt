/*
 * Covers the first screen, which opens with the terms dialog. Its two links open the web view at
 * each text's address. Agreeing keeps the screen and refusing closes it. The two buttons lead to
 * signup and to SMS login.
 */
package com.tornevel.rescue.module.login

import android.text.Spanned
import android.text.style.ClickableSpan
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import com.tornevel.rescue.module.main.assertOpens
import com.tornevel.rescue.module.main.click
import com.tornevel.rescue.ui.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class EntryActivityTest : AppTest() {

    /**
     * Every test first checks that the latest dialog is the terms dialog and that it is showing.
     */
    private fun termsDialog() = (ShadowDialog.getLatestDialog() as MaterialDialog).also {
        assertTrue(it.isShowing)
        assertEquals("服务协议和隐私政策", it.titleView.text.toString())
    }

    @Test
    fun `the terms link to both texts, agreeing keeps the screen, whose signup button opens signup`() {
        val entry = start(EntryActivity::class.java)
        val dialog = termsDialog()
        val content = dialog.contentView!!.text as Spanned
        for ((title, url) in listOf("《用户服务协议》" to "http://terms.example/app/", "《隐私政策》" to "http://terms.example/app/privacy.html")) {
            // single fails unless exactly one clickable span covers exactly this title, so a
            // missing link or a doubled link breaks the test.
            val link = content.getSpans(0, content.length, ClickableSpan::class.java)
                .single { content.subSequence(content.getSpanStart(it), content.getSpanEnd(it)).toString() == title }
            link.onClick(dialog.contentView!!)
            // Each link must start the web view screen with its address in the URL extra.
            assertEquals(url, nextStarted().also { assertOpens(WebViewActivity::class.java, it) }.getStringExtra(WebViewActivity.WEB_VIEW_URL))
        }
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        assertFalse(dialog.isShowing)
        assertFalse(entry.isFinishing)
        entry.click(R.id.signupBtn)
        assertOpens(QuickSignupActivity::class.java, nextStarted())
        // Opening signup finishes the entry screen, while agreeing to the terms did not.
        assertTrue(entry.isFinishing)
    }

    @Test
    fun `refusing the terms closes the screen`() {
        val entry = start(EntryActivity::class.java)
        termsDialog().getActionButton(DialogAction.NEGATIVE).performClick()
        assertTrue(entry.isFinishing)
    }

    @Test
    fun `the login button opens SMS login`() {
        val entry = start(EntryActivity::class.java)
        termsDialog().getActionButton(DialogAction.POSITIVE).performClick()
        entry.click(R.id.signinBtn)
        assertOpens(SmsLoginActivity::class.java, nextStarted())
    }
}
