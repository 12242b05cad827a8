/*
 * Follows one video from the dashcam album to the remote player and checks each step by its
 * result. The clip plays by its URL and its duration is shown. It downloads byte for byte into the
 * phone's normal folder and is then deleted from the card, after which the player closes. The
 * album lists two items for the single file, so the clip's row is index 1.
 */
package com.tornevel.rescue.module.louie

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.tornevel.rescue.R
import com.tornevel.rescue.module.louie.video.remote.RemoteAlbumActivity
import com.tornevel.rescue.module.louie.video.remote.RemoteVideoPlayActivity
import com.tornevel.rescue.store.LouieFileStore
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class RemoteVideoPlayTest : DashcamTest() {

    /** Job 5: a dashcam video from the album plays over HTTP, downloads to the phone and is deleted from the card. */
    @Test
    fun playDownloadDelete() {
        // 200,000 bytes, so the download has real content to compare byte for byte.
        val video = put("CARDV/MOVIE/20200101080000_0001.MP4", 200_000)
        val album = start(RemoteAlbumActivity::class.java)
        val files = album.findViewById<RecyclerView>(R.id.fileRv)
        // Two items for one file, so the row clicked next is index 1, not 0.
        waitFor { files.adapter!!.itemCount == 2 }
        files.row(1).performClick()
        val intent = nextStarted()
        assertEquals(RemoteVideoPlayActivity::class.java.name, intent.component!!.className)
        val player = start(RemoteVideoPlayActivity::class.java, intent)
        fun view(id: Int) = player.findViewById<View>(id)
        val videoView = view(R.id.videoView) as VideoView
        assertEquals(url(video), shadowOf(videoView).videoURIString)
        // Reports the video prepared with a 65,000 ms length, which shows as 01:05.
        videoView.prepared(65_000)
        waitFor { (view(R.id.videoDurationTv) as TextView).text == "01:05" }
        view(R.id.startOrStopIv).performClick()
        // After the tap the button shows the stop image.
        assertEquals(R.drawable.icon_stop, shadowOf((view(R.id.startOrStopIv) as ImageView).drawable).createdFromResId)

        assertEquals(View.VISIBLE, view(R.id.downloadIv).visibility)
        view(R.id.downloadIv).performClick()
        // Waits until the start toast has shown and a later toast has replaced it; that later one
        // must be the completion toast.
        waitFor { ShadowToast.showedToast("开始下载") && latestToast() != "开始下载" }
        assertEquals("下载完成", latestToast())
        assertArrayEquals(video.readBytes(), File(LouieFileStore.normalDirectory, video.name).readBytes())
        // The download button hides once the file is on the phone.
        assertEquals(View.GONE, view(R.id.downloadIv).visibility)

        view(R.id.deleteIv).performClick()
        waitFor { latestToast() == "删除成功" }
        assertFalse(video.exists())
        // Deleting the clip also closes the player.
        waitFor { player.isFinishing }
    }
}
