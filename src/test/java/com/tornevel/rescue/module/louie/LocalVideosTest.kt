/*
 * Tests the library of downloaded dashcam videos. It covers rows for normal videos, a date header
 * per event folder, selecting and deleting, playback with the clip's duration, and the loading
 * dialog closing on a playback error. DashcamTest empties both library folders before each test,
 * so each test sees only the files it writes.
 */
package com.tornevel.rescue.module.louie

import android.content.Intent
import android.media.MediaPlayer
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.tornevel.rescue.R
import com.tornevel.rescue.module.louie.video.local.LocalVideoPlayActivity
import com.tornevel.rescue.module.louie.video.local.LocalVideosActivity
import com.tornevel.rescue.store.LouieFileStore
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class LocalVideosTest : DashcamTest() {

    /**
     * Writes a zero-filled file of the given size, creating its folders first.
     */
    private fun video(file: File, size: Int) = file.apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)) }

    /** Job 6: the downloaded library lists videos and events, plays one, and deletes. */
    @Test
    fun libraryPlayerAndDelete() {
        // 1,572,864 bytes is 1.5 × 1,048,576, shown as 1.50MB; the event's 1,024 bytes round down
        // to 0.00MB.
        val normal = video(File(LouieFileStore.normalDirectory, "20200101080000_0001.MP4"), 1_572_864)
        val event = video(File(LouieFileStore.eventDirectory, "20200102100000/20200102100000_0002.MP4"), 1024)
        val library = start(LocalVideosActivity::class.java)
        val rv = library.findViewById<RecyclerView>(R.id.recyclerView)
        // The event video sits in a folder named for its time, and its row comes after a header
        // with that date.
        rv.shows("20200101080000 1.50MB", "2020-01-02", "20200102100000 0.00MB")
        assertEquals(View.GONE, library.findViewById<View>(R.id.emptyTv).visibility)

        // The action first switches the list into selection, so the row tap selects the video
        // instead of playing it.
        library.findViewById<View>(R.id.actionTv).performClick()
        rv.row(2).performClick()
        assertEquals("已选择1项", library.findViewById<TextView>(R.id.selectTv).text)
        library.findViewById<View>(R.id.deleteIv).performClick()
        assertFalse(event.exists())
        // The date header stays in the list after its only video is deleted.
        rv.shows("20200101080000 1.50MB", "2020-01-02")

        rv.row(0).performClick()
        val intent = nextStarted()
        assertEquals(LocalVideoPlayActivity::class.java.name, intent.component!!.className)
        // The player receives an array that holds only the tapped file.
        assertArrayEquals(arrayOf(normal.absolutePath), intent.getStringArrayExtra("videoPath"))
        val player = start(LocalVideoPlayActivity::class.java, intent)
        val videoView = player.findViewById<VideoView>(R.id.videoView)
        assertEquals(normal.absolutePath, shadowOf(videoView).videoPath)
        // A duration of 3,000 ms is shown as minutes and seconds, 00:03.
        videoView.prepared(3_000)
        waitFor { player.findViewById<TextView>(R.id.videoDurationTv).text == "00:03" }
        player.findViewById<View>(R.id.deleteIv).performClick()
        waitFor { latestToast() == "删除成功" }
        assertFalse(normal.exists())
        assertTrue(player.isFinishing)
    }

    /** A video that fails to prepare ends the player's loading. */
    @Test
    fun unplayableVideoEndsTheLoading() {
        val broken = video(File(LouieFileStore.normalDirectory, "20200101080000_0001.MP4"), 16)
        // The intent is built by hand with the same one-file array extra that the library sends.
        val intent = Intent(app, LocalVideoPlayActivity::class.java).putExtra("videoPath", arrayOf(broken.absolutePath))
        val videoView = start(LocalVideoPlayActivity::class.java, intent).findViewById<VideoView>(R.id.videoView)
        // Waiting for the dialog to show first means the final wait proves it was dismissed, not
        // that it never opened.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        shadowOf(videoView).onErrorListener.onError(MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == false }
    }

    @Test
    fun emptyLibraryShowsItsHint() {
        // No files are written, so both library folders are empty.
        val library = start(LocalVideosActivity::class.java)
        assertEquals(View.VISIBLE, library.findViewById<View>(R.id.emptyTv).visibility)
    }
}
