/*
 * Tests the failure path of ID certification. The face photo has a different stripe count from the
 * card photo, so the face match fails. The result screen then reports failure, the stored user
 * gets no ID number, and retry goes back to the photo screen.
 */
package com.tornevel.rescue.module.me.certification

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.R
import com.tornevel.rescue.module.me.answerNextForResult
import com.tornevel.rescue.module.me.certification.dto.IdCard
import com.tornevel.rescue.module.me.picture
import com.tornevel.rescue.store.UserStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.threeten.bp.LocalDate

class DetectionFaceActivityTest : AppTest() {
    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun forgetFace() {
        // The liveness screen reads this property, so it is cleared after each test and no later
        // test is handed this face.
        System.clearProperty("rescue.face.picture")
    }

    @Test
    fun anotherFaceFailsAndRetryStartsOver() {
        signUp()
        val card = picture(tmp.newFile("card.png"), stripes = 2)
        // Two stripes on the card against four on the face make the face match reject the pair.
        System.setProperty("rescue.face.picture", picture(tmp.newFile("face.png"), stripes = 4).path)
        // The card photo path is the last argument, so the face is compared against the two-stripe
        // picture.
        val idCard = IdCard("张三", "110101199003070011", "北京市公安局", LocalDate.of(2015, 3, 1), LocalDate.of(2035, 3, 1), card.path)
        val face = start(DetectionFaceActivity::class.java,
            Intent(app, DetectionFaceActivity::class.java).putExtra(DetectionFaceActivity.KEY_ID_CARD, idCard))
        face.findViewById<View>(R.id.readyBtn).performClick()
        // Answers the liveness screen, whose result makes the face screen go on to the result
        // screen.
        face.answerNextForResult()

        // The result screen is started with the intent the face screen sent, so it gets the same
        // extras.
        val result = start(CertifyResultActivity::class.java, nextStarted())
        assertEquals("很遗憾，认证未成功", result.findViewById<TextView>(R.id.statusTv).text)
        // An empty ID number shows that a failed certification stores nothing locally.
        assertEquals("", UserStore.loadUserInfo().idCard)
        result.findViewById<View>(R.id.readyBtn).performClick()
        assertEquals(TakePhotosActivity::class.java.name, nextStarted().component!!.className)
    }
}
