package com.tornevel.rescue.module.louie

import android.Manifest
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.tornevel.rescue.AppTest
import com.tornevel.rescue.store.LouieFileStore
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Tests with the dashcam reachable: its card (AppTest.card) starts empty, as do the app's caches of it and the phone's library. */
abstract class DashcamTest : AppTest() {

    @Before
    fun emptyCard() {
        // The dashcam serves files from this directory, which is emptied below.
        System.setProperty("rescue.dashcam.card", card.path)
        card.listFiles()?.forEach { it.deleteRecursively() }
        // These caches persist between tests, so a listing from an earlier test would otherwise
        // show up.
        Louie.filesResult = null
        Louie.videos = null
        Louie.photos = null
        Louie.events = null
        Louie.target = null
        Louie.data = null
        // The normal directory is recreated empty. The event directory is only deleted, and files
        // written into it create their own parents.
        LouieFileStore.normalDirectory.apply { deleteRecursively(); mkdirs() }
        LouieFileStore.eventDirectory.deleteRecursively()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /** A file the dashcam wrote on its card. */
    fun put(path: String, size: Int = 4096): File =
        File(card, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size) { it.toByte() }) }

    /** The dashcam's HTTP address of a card file. */
    fun url(file: File) = System.getProperty("rescue.dashcam") + "/" + file.relativeTo(card).path

    /**
     * A row exists only once it has been scrolled into view and laid out.
     */
    fun RecyclerView.row(position: Int): View {
        scrollToPosition(position)
        waitFor { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** What each row shows: its visible texts joined by spaces ("?" until laid out). */
    fun RecyclerView.rows(): List<String> = (0 until adapter!!.itemCount).map { i ->
        if (findViewHolderForAdapterPosition(i) == null) {
            scrollToPosition(i)
            // 50 ms on the main looper lets the scrolled-to row be laid out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        findViewHolderForAdapterPosition(i)?.let { texts(it.itemView).joinToString(" ") } ?: "?"
    }

    fun RecyclerView.shows(vararg expected: String) = try {
        waitFor(5000) { rows() == expected.toList() }
    } catch (e: AssertionError) {
        // On a timeout, assertEquals shows the rows next to the expected ones.
        assertEquals(expected.toList(), rows())
    }

    private fun texts(view: View): List<String> = when {
        // Unlike the shared texts(), this checks the view's own visibility. Empty texts are
        // dropped.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The media framework prepares what the video view was given. */
    fun VideoView.prepared(durationMs: Int) {
        val source = shadowOf(this).videoURIString ?: shadowOf(this).videoPath
        // Registering the source with its duration is needed, because the shadow player fails on a
        // source it has no info for.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), ShadowMediaPlayer.MediaInfo(durationMs, 0))
        shadowOf(this).onPreparedListener.onPrepared(MediaPlayer().apply { setDataSource(source); prepare() })
    }

    /** Lets the app run for a while. */
    fun idle(ms: Long) {
        // Uses wall-clock time, so work running on background threads gets the time too.
        val end = System.currentTimeMillis() + ms
        waitFor { System.currentTimeMillis() > end }
    }
}
