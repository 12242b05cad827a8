/*
 * Tests ID card certification from the two card photos. Each photo is a striped picture whose text
 * the OCR reads from a JSON file saved beside it. A test property points the camera at the picture
 * for each side. The full path reads both sides, shows the parsed fields, runs the face match and
 * checks the server and local records. The other tests check the prompts for missing sides and the
 * refusals for unreadable cards or cards with no expiry date.
 */
package com.tornevel.rescue.module.me.certification

import android.view.View
import android.widget.TextView
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import com.tornevel.rescue.module.me.answerNextForResult
import com.tornevel.rescue.module.me.picture
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.network.wait
import com.tornevel.rescue.store.UserStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class TakePhotosActivityTest : AppTest() {
    @get:Rule
    val tmp = TemporaryFolder()

    private val front = """{"words_result":{"姓名":{"words":"张三"},"公民身份号码":{"words":"110101199003070011"}}}"""
    /**
     * %s is filled with the expiry date as yyyyMMdd, or left empty to test a card without one.
     */
    private val back = """{"words_result":{"签发机关":{"words":"北京市公安局"},"签发日期":{"words":"20150301"},"失效日期":{"words":"%s"}}}"""

    /** The side of the ID card the OCR camera sees, and what it shows (no JSON: nothing readable). */
    private fun side(type: String, shows: String?): File = picture(tmp.newFile("$type.png")).also {
        // The JSON goes to the picture's path plus ".json"; with null, no such file exists and the
        // card cannot be read.
        shows?.let { json -> File(it.path + ".json").writeText(json) }
        // The property name ends with the side type, so front and back each get their own picture.
        System.setProperty("rescue.camera.picture.$type", it.path)
    }

    private fun TakePhotosActivity.photograph(id: Int) {
        findViewById<View>(id).performClick()
        // Answers the camera screen so the photo comes back to the photo screen.
        answerNextForResult()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @After
    fun forgetPictures() {
        // Clears all three picture properties so no later test is handed these files.
        listOf("camera.picture.IDCardFront", "camera.picture.IDCardBack", "face.picture").forEach { System.clearProperty("rescue.$it") }
    }

    @Test
    fun certifiesTheUserFromIdCardAndFace() {
        signUp()
        // The face picture is the front photo itself, so the face match succeeds.
        System.setProperty("rescue.face.picture", side("IDCardFront", front).path)
        side("IDCardBack", back.format("20350301"))
        val photos = start(TakePhotosActivity::class.java)
        photos.photograph(R.id.frontSideIv)
        photos.photograph(R.id.backSideIv)

        val info = start(IdCardInfoActivity::class.java, nextStarted()).window.decorView
        // The yyyyMMdd dates from the back side come out as "2015.03.01-2035.03.01", dot-separated
        // and joined by a dash.
        assertEquals(listOf("张三", "110101199003070011", "北京市公安局", "2015.03.01-2035.03.01"),
            listOf(R.id.nameTv, R.id.idNumberTv, R.id.authorityTv, R.id.dateRangeTv).map { info.text(it) })
        info.findViewById<View>(R.id.nextBtn).performClick()
        val face = start(DetectionFaceActivity::class.java, nextStarted())
        face.findViewById<View>(R.id.readyBtn).performClick()
        face.answerNextForResult()

        val result = start(CertifyResultActivity::class.java, nextStarted()).window.decorView
        assertEquals("认证提交成功！", result.text(R.id.statusTv))
        // On success the retry button is hidden.
        assertEquals(View.GONE, result.findViewById<View>(R.id.readyBtn).visibility)
        val user = runBlocking { RescueService.getUserInfo().wait() }
        // isVerified is 1 once the server has accepted the certification.
        assertEquals(listOf("张三", "110101199003070011", 1), listOf(user.realName, user.idCard, user.isVerified))
        assertEquals(user.idCard, UserStore.loadUserInfo().idCard)
    }

    @Test
    fun asksForEachSideBeforeReading() {
        side("IDCardFront", front)
        val photos = start(TakePhotosActivity::class.java)
        // Tapping next with no photo gives the front-side prompt; after the front photo, the
        // back-side prompt.
        photos.findViewById<View>(R.id.nextTv).performClick()
        waitFor { latestToast() == "请拍摄身份证正面照片" }
        photos.photograph(R.id.frontSideIv)
        photos.findViewById<View>(R.id.nextTv).performClick()
        waitFor { latestToast() == "请拍摄身份证反面照片" }
    }

    @Test
    fun aCardTheOcrCannotReadIsRefused() {
        side("IDCardFront", front)
        // No JSON for the back side, so the OCR reads nothing and the photo screen shows its
        // parse-failed toast.
        side("IDCardBack", null)
        val photos = start(TakePhotosActivity::class.java)
        photos.photograph(R.id.frontSideIv)
        photos.photograph(R.id.backSideIv)
        waitFor { latestToast() == "解析失败" }
        assertFalse(photos.isFinishing)
    }

    @Test
    fun aCardWithoutItsExpiryDateIsRefused() {
        side("IDCardFront", front)
        // The back reads, but its expiry date is empty, which gives a different toast asking for a
        // new photo.
        side("IDCardBack", back.format(""))
        val photos = start(TakePhotosActivity::class.java)
        photos.photograph(R.id.frontSideIv)
        photos.photograph(R.id.backSideIv)
        waitFor { latestToast() == "数据解析失败，请重新拍摄" }
        assertFalse(photos.isFinishing)
    }
}
