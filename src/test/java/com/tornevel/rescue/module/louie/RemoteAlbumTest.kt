package com.tornevel.rescue.module.louie

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.tornevel.rescue.R
import com.tornevel.rescue.module.louie.video.remote.RemoteAlbumActivity
import com.tornevel.rescue.module.louie.video.remote.RemoteVideosOfSingleDayActivity
import com.tornevel.rescue.store.LouieFileStore
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class RemoteAlbumTest : DashcamTest() {

    private fun open(): ActivityController<RemoteAlbumActivity> =
        Robolectric.buildActivity(RemoteAlbumActivity::class.java).setup().also { album -> waitFor { album.get().adapter.itemCount > 0 } }

    private val RemoteAlbumActivity.files get() = findViewById<RecyclerView>(R.id.fileRv)

    /**
     * Takes any Activity because the album and the one-day screen share the same delete flow.
     */
    private fun deleteSelected(screen: android.app.Activity) {
        screen.findViewById<View>(R.id.deleteIv).performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("确认要删除这些文件？", dialog.contentView!!.text.toString())
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
    }

    /** Job 4: video, photo and event tabs with day headers; select and delete; one day's videos. */
    @Test
    fun tabsDayHeadersSelectDeleteAndOneDay() {
        // Videos at 08:00 to 11:00. For example, 8 gives "20200101080000_0008.MP4".
        val videos = (8..11).map { put("CARDV/MOVIE/20200101%02d0000_00%02d.MP4".format(it, it)) }
        // 3 MiB shows as "3.00MB". The other files are empty and show "0.00MB".
        put("CARDV/MOVIE/20200102090000_0012.MP4", 3 * 1024 * 1024)
        put("CARDV/PHOTO/20200102093000_0001.JPG")
        put("CARDV/SOS/20200102100000F/20200102100000_0013.MP4")
        val album = open().get()
        // Days and clips are newest first. A day shows at most three clips, while its header
        // counts all of them. The event clip is listed among the videos too.
        album.files.shows(
            "2020-01-02 全部显示(2)", "20200102100000 0.00MB", "20200102090000 3.00MB",
            "2020-01-01 全部显示(4)", "20200101110000 0.00MB", "20200101100000 0.00MB", "20200101090000 0.00MB"
        )

        album.findViewById<View>(R.id.photoTabTv).performClick()
        album.files.shows("2020-01-02", "20200102093000 0.00MB")
        album.findViewById<View>(R.id.eventTabTv).performClick()
        album.files.shows("2020-01-02", "20200102100000 0.00MB")
        album.findViewById<View>(R.id.videoTabTv).performClick()
        waitFor { album.files.adapter!!.itemCount == 7 }

        album.findViewById<View>(R.id.actionTv).performClick()
        assertEquals("取消", album.findViewById<TextView>(R.id.actionTv).text)
        // Row 4 is the 11:00 clip, the first under the 2020-01-01 header (videos[3]).
        album.files.row(4).performClick()
        assertEquals("已选择1项", album.findViewById<TextView>(R.id.selectTv).text)
        deleteSelected(album)
        waitFor { !videos[3].exists() }
        // Once 11:00 is gone, 08:00 moves up into the three shown and the header count drops to 3.
        album.files.shows(
            "2020-01-02 全部显示(2)", "20200102100000 0.00MB", "20200102090000 3.00MB",
            "2020-01-01 全部显示(3)", "20200101100000 0.00MB", "20200101090000 0.00MB", "20200101080000 0.00MB"
        )

        // The count on the 2020-01-01 header opens that day's own screen.
        album.files.row(3).findViewById<View>(R.id.countTv).performClick()
        val day = start(RemoteVideosOfSingleDayActivity::class.java, nextStarted())
        waitFor { day.findViewById<RecyclerView>(R.id.fileRv).adapter!!.itemCount > 0 }
        // The one-day screen lists every clip of the day under a single header.
        day.findViewById<RecyclerView>(R.id.fileRv).shows("2020-01-01", "20200101100000 0.00MB", "20200101090000 0.00MB", "20200101080000 0.00MB")
    }

    /** Job 4: selected clips, a plain one and an event's, download to the phone; a clip already there is not fetched again. */
    @Test
    fun selectedClipsDownloadToThePhone() {
        val plain = put("CARDV/MOVIE/20200101080000_0001.MP4", 100_000)
        val kept = put("CARDV/SOS/20200102100000F/20200102100000_0013.MP4")
        val clip = put("CARDV/SOS/20200102100000R/20200102100001_0014.MP4", 50_000)
        val event = File(LouieFileStore.eventDirectory, "20200102100000")
        File(event, kept.name).apply { parentFile!!.mkdirs(); writeText("on the phone") }
        val album = open().get()
        fun download(vararg rows: Int) {
            idle(600) // a button takes one tap in 500 ms
            ShadowToast.reset()
            album.findViewById<View>(R.id.actionTv).performClick()
            rows.forEach { album.files.row(it).performClick() }
            album.findViewById<View>(R.id.downloadIv).performClick()
            waitFor { latestToast() == "下载完成" }
            assertTrue(ShadowToast.showedToast("开始下载"))
            assertEquals("选择", album.findViewById<TextView>(R.id.actionTv).text)
        }
        // Row 4 is the plain 08:00 clip, below the 2020-01-02 header, its two event clips and the
        // 2020-01-01 header.
        download(4)
        album.findViewById<View>(R.id.eventTabTv).performClick()
        // The event tab holds one header and the two SOS clips.
        waitFor { album.files.adapter!!.itemCount == 3 }
        download(1, 2)
        assertArrayEquals(plain.readBytes(), File(LouieFileStore.normalDirectory, plain.name).readBytes())
        // An event clip is saved under the event's time without the F or R suffix, even when its
        // own name differs.
        assertArrayEquals(clip.readBytes(), File(event, clip.name).readBytes())
        assertEquals("on the phone", File(event, kept.name).readText())
    }

    /** Files deleted on the one-day screen leave the album too. */
    @Test
    fun deletedOnOneDayLeavesTheAlbum() {
        val video = put("CARDV/MOVIE/20200101080000_0001.MP4")
        put("CARDV/MOVIE/20200101090000_0002.MP4")
        val album = open()
        album.get().files.row(0).findViewById<View>(R.id.countTv).performClick()
        // The album is stopped, as it would be under the one-day screen.
        album.pause().stop()
        val day = start(RemoteVideosOfSingleDayActivity::class.java, nextStarted())
        val files = day.findViewById<RecyclerView>(R.id.fileRv)
        // One header plus the two clips. Row 2 is the 08:00 clip, since the 09:00 one comes first.
        waitFor { files.adapter!!.itemCount == 3 }
        day.findViewById<View>(R.id.actionTv).performClick()
        files.row(2).performClick()
        deleteSelected(day)
        waitFor { !video.exists() }
        // Coming back to the album must reload it from the card.
        album.restart().resume()
        album.get().files.shows("2020-01-01 全部显示(1)", "20200101090000 0.00MB")
    }

    /** After the card is formatted the album shows nothing of it. */
    @Test
    fun formattedCardLeavesAnEmptyAlbum() {
        put("CARDV/MOVIE/20200101080000_0001.MP4")
        // The album is opened once before the format, so any earlier listing it holds must not
        // survive.
        open().pause().stop()
        val setting = start(LouieSettingActivity::class.java)
        setting.findViewById<View>(R.id.deviceCleanGroup).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        waitFor { latestToast() == "设备格式化成功" }
        val album = Robolectric.buildActivity(RemoteAlbumActivity::class.java).setup().get()
        // Nothing will be listed, so this waits for the tab to be chosen instead of for rows.
        waitFor { album.selectedTab != null }
        album.files.shows()
    }
}
