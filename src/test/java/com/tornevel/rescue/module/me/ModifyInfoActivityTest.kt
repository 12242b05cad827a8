/*
 * Drives the profile edit screen end to end. One test picks and crops an avatar through two
 * answered result screens, sets nickname, gender and birthday through dialogs, and saves. It then
 * checks the server's user record, the locally stored copy and the square shape of the uploaded
 * avatar. The other test checks that signing out returns to the entry screen and empties the
 * stored token.
 */
package com.tornevel.rescue.module.me

import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.network.wait
import com.tornevel.rescue.store.UserStore
import java.net.URL
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.shadows.ShadowDialog

class ModifyInfoActivityTest : AppTest() {
    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun forgetPicture() {
        // The picker reads this property, so it is cleared after each test and no later test is
        // handed this picture.
        System.clearProperty("rescue.picker.picture")
    }

    @Test
    fun savesNicknameGenderBirthdayAndTheCroppedAvatar() {
        signUp()
        // width = 96 gives a 96 by 64 picture, so a square avatar at the end shows that the
        // cropper really cut it.
        System.setProperty("rescue.picker.picture", picture(tmp.newFile("me.png"), width = 96).path)
        val screen = start(ModifyInfoActivity::class.java)
        screen.findViewById<View>(R.id.avatarIv).performClick()
        // The first answer returns the picker's image; the second returns the cropper's result,
        // after which the avatar upload starts.
        screen.answerNextForResult()
        screen.answerNextForResult()
        waitFor { UserStore.loadUserInfo().avatar.isNotEmpty() }
        screen.findViewById<EditText>(R.id.userNameEt).setText("骑士")
        screen.findViewById<View>(R.id.genderTv).performClick()
        waitFor { ShadowDialog.getLatestDialog() is BottomSheetDialog }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.womanGroup).performClick()
        screen.findViewById<View>(R.id.birthdayTv).performClick()
        waitFor { ShadowDialog.getLatestDialog() is MaterialDialog }
        ((ShadowDialog.getLatestDialog() as MaterialDialog).customView as DatePicker).updateDate(1990, 4, 6)
        confirmDialog()
        screen.findViewById<View>(R.id.saveIv).performClick()
        waitFor { latestToast() == "保存成功" }

        val user = runBlocking { RescueService.getUserInfo().wait() }
        assertEquals(listOf("骑士", "FEMALE", "1990-05-06"), listOf(user.nickName, user.sex, user.birthday))
        // The local copy must hold the same nickname and avatar as the server, so the screen saved
        // what it sent.
        assertEquals(user.nickName to user.avatar, UserStore.loadUserInfo().let { it.nickName to it.avatar })
        val avatar = ImageIO.read(URL(user.avatar))
        // The source picture was 96 by 64, so equal sides prove the saved avatar came from the
        // crop.
        assertEquals(avatar.width, avatar.height)
    }

    @Test
    fun signsOutAfterConfirming() {
        signUp()
        start(ModifyInfoActivity::class.java).findViewById<View>(R.id.signoutBtn).performClick()
        confirmDialog()
        assertEntry(nextStarted())
        assertEquals("", UserStore.loadAccessToken())
    }
}
