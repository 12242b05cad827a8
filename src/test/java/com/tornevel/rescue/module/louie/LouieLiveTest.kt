/*
 * Drives the live-view screen against a dashcam card folder. Each test waits for the player to
 * start, then works the controls and checks views, card files and started intents. The first test
 * covers recording, photo, orientation and navigation. The private mediaPlayer field is read by
 * reflection, because the tests need the player object itself, both to see it playing and to
 * compare it across a resume. The second test checks that a resume swaps in a fresh player,
 * releases the old one with its engine and leaves a single surface callback registered.
 */
package com.tornevel.rescue.module.louie

import android.content.pm.ActivityInfo
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import com.ntk.util.Util
import com.tornevel.rescue.R
import com.tornevel.rescue.module.louie.video.remote.RemoteAlbumActivity
import com.uuzuche.lib_zxing.DisplayUtil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.videolan.libvlc.MediaPlayer

class LouieLiveTest : DashcamTest() {

    /**
     * Made accessible once and shared by both tests; get() gives null until the screen has built
     * its player, hence the nullable casts while waiting.
     */
    private val player = LouieLiveActivity::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }

    /** Job 2: live view plays; record on and off with its timer; photo; full screen; settings and album. */
    @Test
    fun liveRecordPhotoFullScreenSettingsAlbum() {
        val live = start(LouieLiveActivity::class.java)
        fun view(id: Int) = live.findViewById<View>(id)
        waitFor { view(R.id.mist).visibility == View.GONE }
        waitFor { (player.get(live) as MediaPlayer?)?.isPlaying == true }
        assertEquals(Util.movie_url, (player.get(live) as MediaPlayer).media!!.uri.toString())
        // In portrait the video area is three quarters of the screen width tall, e.g. 1080 px wide
        // gives 810 px.
        assertEquals(DisplayUtil.screenWidthPx * 3 / 4, view(R.id.videoGroup).layoutParams.height)

        val title = view(R.id.titleTv) as TextView
        view(R.id.playSwitchIv).performClick()
        assertEquals(View.VISIBLE, view(R.id.recordStatusView).visibility)
        assertEquals(View.GONE, view(R.id.albumIv).visibility)
        assertEquals(View.GONE, view(R.id.settingIv).visibility)
        // While recording, the title shows elapsed time; any value from 00:00:01 to 00:00:09
        // proves the timer ticks, so the match must come within the first ten seconds.
        waitFor { title.text.matches(Regex("00:00:0[1-9]")) }
        view(R.id.playSwitchIv).performClick()
        // Stopping the recording restores the plain title, hides the status view and brings back
        // the photo button.
        assertEquals("LOUIE", title.text)
        assertEquals(View.GONE, view(R.id.recordStatusView).visibility)
        assertEquals(View.VISIBLE, view(R.id.photoIv).visibility)

        view(R.id.photoIv).performClick()
        waitFor { latestToast() == "拍照成功" }
        // The photo must land on the card as exactly one JPG file under CARDV/PHOTO.
        assertEquals(1, File(card, "CARDV/PHOTO").list()!!.count { it.endsWith(".JPG") })

        view(R.id.fullScreenIv).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, live.requestedOrientation)
        view(R.id.backIv).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, live.requestedOrientation)
        // Back while in full screen only returns to portrait; it must not close the screen.
        assertTrue(!live.isFinishing)

        view(R.id.settingIv).performClick()
        assertEquals(LouieSettingActivity::class.java.name, nextStarted().component!!.className)
        view(R.id.albumTv).performClick()
        assertEquals(RemoteAlbumActivity::class.java.name, nextStarted().component!!.className)
    }

    /** A resume builds a new live player and releases the last one with its engine. */
    @Test
    fun resumeReleasesTheLastPlayer() {
        val screen = Robolectric.buildActivity(LouieLiveActivity::class.java).setup()
        val live = screen.get()
        waitFor { (player.get(live) as MediaPlayer?)?.isPlaying == true }
        val last = player.get(live) as MediaPlayer
        screen.pause().resume()
        // The comparison is by identity: the field must hold a different player object, and that
        // new one must also be playing.
        waitFor { (player.get(live) as MediaPlayer).let { it !== last && it.isPlaying } }
        assertTrue(last.isReleased && last.libVLC.isReleased)
        // One callback means the old player's surface callback was removed, not stacked up on each
        // resume.
        assertEquals(1, shadowOf(live.findViewById<SurfaceView>(R.id.videoView)).fakeSurfaceHolder.callbacks.size)
    }
}
