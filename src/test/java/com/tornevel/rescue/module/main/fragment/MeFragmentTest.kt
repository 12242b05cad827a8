/*
 * Tests the Me page inside the main screen: a fresh rider's profile texts, one screen per entry,
 * and binding then unbinding WeChat. me() calls rider(), opens the main screen, moves the pager to
 * page 2 and returns the MeFragment's view, so each test gets its page from it. The entries are
 * clicked in turn from one map, each click checked against the next started intent. A click that
 * started two screens would leave an extra intent for the next check to read.
 */
package com.tornevel.rescue.module.main.fragment

import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.DialogAction
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import com.tornevel.rescue.module.device.DevicesActivity
import com.tornevel.rescue.module.login.answer
import com.tornevel.rescue.module.login.installWechat
import com.tornevel.rescue.module.main.MainActivity
import com.tornevel.rescue.module.main.assertOpens
import com.tornevel.rescue.module.main.dialogTitled
import com.tornevel.rescue.module.main.settle
import com.tornevel.rescue.module.me.AboutUsActivity
import com.tornevel.rescue.module.me.ContactUsActivity
import com.tornevel.rescue.module.me.MessagesActivity
import com.tornevel.rescue.module.me.ModifyInfoActivity
import com.tornevel.rescue.module.me.ResetPasswordActivity
import com.tornevel.rescue.module.me.privacy.PrivacySettingActivity
import com.tornevel.rescue.module.rescue.RescueInfoActivity
import com.tornevel.rescue.module.rider
import com.tornevel.rescue.module.vehicle.VehicleActivity
import com.tornevel.rescue.store.UserStore
import com.tornevel.rescue.ui.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class MeFragmentTest : AppTest() {

    private fun me(): View {
        rider()
        val main = start(MainActivity::class.java)
        main.findViewById<ViewPager>(R.id.contentViewPager).currentItem = 2
        // The fragment is found by type among the main screen's fragments, not by its pager
        // position.
        return main.supportFragmentManager.fragments.first { it is MeFragment }.requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun `the profile shows, and each entry opens its screen`() {
        val me = me()
        // A fresh rider is shown as 用户 plus the last four digits of the mobile, e.g. a number
        // ending 5678 gives 用户5678.
        assertEquals("用户" + UserStore.loadUserInfo().mobile.takeLast(4), me.text(R.id.nameTv))
        assertEquals("未认证", me.text(R.id.certifyTitleTv))
        assertEquals("未绑定", me.text(R.id.bindWxStatusTv))
        assertFalse(me.findViewById<View>(R.id.albumGroup).isShown)
        // Lets the app run for a second while the server answers, before the entry clicks start.
        settle()
        mapOf(
            R.id.modifyPasswordTv to ResetPasswordActivity::class.java, R.id.contactUsTv to ContactUsActivity::class.java,
            R.id.agreementTv to WebViewActivity::class.java, R.id.privacyTv to PrivacySettingActivity::class.java,
            R.id.aboutUsTv to AboutUsActivity::class.java, R.id.vehicleGroup to VehicleActivity::class.java,
            R.id.deviceGroup to DevicesActivity::class.java, R.id.userView to ModifyInfoActivity::class.java,
            R.id.msgIv to MessagesActivity::class.java, R.id.rescueGroup to RescueInfoActivity::class.java
        ).forEach { (id, screen) ->
            me.findViewById<View>(id).performClick()
            // Each entry must open exactly its own screen; an entry that opened nothing or two
            // screens would throw the following checks out of step.
            assertOpens(screen, nextStarted())
        }
    }

    @Test
    fun `WeChat is bound, then unbound after a confirmation`() {
        // Makes WeChat available before the page is built and the bind button pressed.
        installWechat()
        val me = me()
        me.findViewById<View>(R.id.bindWxTv).performClick()
        // Answers the WeChat login with a code; the name and union id checked below are what the
        // server gives back for it.
        answer("wx-code-rider")
        waitFor { me.text(R.id.bindWxStatusTv) == "已绑定" }
        assertEquals("骑手阿杰", me.text(R.id.nameTv))
        assertEquals("u-rider-01", UserStore.loadUserInfo().unionId)
        me.findViewById<View>(R.id.bindWxTv).performClick()
        // Unbinding asks first; the dialog is found by its title, since another dialog may be on
        // top.
        dialogTitled("确定要解绑微信吗？").getActionButton(DialogAction.POSITIVE).performClick()
        waitFor { latestToast() == "解绑成功" && me.text(R.id.bindWxStatusTv) == "未绑定" }
    }
}
