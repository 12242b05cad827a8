/*
 * Tests the transparent screen that turns a trip event time into dashcam clips. From the trip
 * detail list it fetches matching clips from the card and opens the remote player. Once a copy
 * sits in the phone's event folder, the same row plays that copy locally instead. The files put on
 * the card decide the outcome: only CARDV/SOS folders named after the event time count, and decoys
 * of another time or under CARDV/MOVIE must be left out. The other tests cover an event with no
 * clip, which ends in a toast and no screen, and no dashcam, where only the guide opens.
 */
package com.tornevel.rescue.module.louie

import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.tornevel.rescue.R
import com.tornevel.rescue.base.RecyclerAdapter
import com.tornevel.rescue.module.louie.guide.LouieGuideActivity
import com.tornevel.rescue.module.louie.video.local.LocalVideoPlayActivity
import com.tornevel.rescue.module.louie.video.remote.RemoteVideoPlayActivity
import com.tornevel.rescue.module.trip.TripDetailActivity
import com.tornevel.rescue.module.trip.detailIntent
import com.tornevel.rescue.module.trip.signUpWithVehicle
import com.tornevel.rescue.module.trip.tripsOfYesterday
import com.tornevel.rescue.network.dto.TripDetail
import com.tornevel.rescue.store.LouieFileStore
import com.tornevel.rescue.store.UserStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LouieTransparentTest : DashcamTest() {

    /**
     * The event extra is a 14-digit time string, the same form the card's SOS folder and file
     * names use.
     */
    private fun forEvent(event: String) =
        Intent(app, LouieTransparentActivity::class.java).putExtra("event", event)

    /** Job 7 (and the event list of job 8): a trip event's clip is fetched from the card and played, or played from the phone once downloaded. */
    @Test
    fun tripEventClipFromCardOrPhone() {
        val trip = tripsOfYesterday(signUpWithVehicle()).first()
        // Turned on before the detail screen is built, so the setting is in place when the event
        // rows are drawn.
        UserStore.saveSupportVideo(true)
        val detail = Robolectric.buildActivity(TripDetailActivity::class.java, detailIntent(trip)).setup()
        val events = detail.get().findViewById<RecyclerView>(R.id.eventRv)
        waitFor { events.adapter != null }
        @Suppress("UNCHECKED_CAST")
        val event = (events.adapter as RecyclerAdapter<TripDetail.TripEvent?>).data[2]!!.triggeredTime.filter(Char::isDigit)
        // Two clips in two SOS folders named after the event; both must reach the player, in this
        // order.
        val clips = listOf(put("CARDV/SOS/${event}F/${event}_0001.MP4"), put("CARDV/SOS/${event}R/${event}_0002.MP4"))
        // Decoys: an SOS clip of another time, and a MOVIE clip of the event time; neither may be
        // played.
        put("CARDV/SOS/20200101000000F/20200101000000_0003.MP4")
        put("CARDV/MOVIE/${event}_0004.MP4")
        // The second row shows no action icon, while the third shows the download image until a
        // local copy exists.
        assertEquals(View.GONE, events.row(1).findViewById<View>(R.id.tripEventActionIv).visibility)
        val action = events.row(2).findViewById<ImageView>(R.id.tripEventActionIv)
        assertEquals(R.drawable.louie_trip_event_download, shadowOf(action.drawable).createdFromResId)

        action.performClick()
        // Robolectric records started activities without launching them, so the transparent screen
        // is started by hand from the recorded intent.
        val transparent = start(LouieTransparentActivity::class.java, nextStarted())
        val play = nextStarted()
        assertEquals(RemoteVideoPlayActivity::class.java.name, play.component!!.className)
        // Only the URLs of the two matching SOS clips, in the order they were put.
        assertEquals(clips.map { url(it) }, play.getStringArrayExtra("videoPath")!!.toList())
        assertTrue(transparent.isFinishing)

        // A copy of the first clip in the phone's event folder, inside a subfolder named by the
        // event time, as the play branch expects.
        val local = File(LouieFileStore.eventDirectory, "$event/${clips[0].name}").apply { parentFile!!.mkdirs(); writeBytes(clips[0].readBytes()) }
        // The resume redraws the rows, so the action icon now reflects the local copy.
        detail.pause().resume()
        val again = events.row(2).findViewById<ImageView>(R.id.tripEventActionIv)
        assertEquals(R.drawable.louie_trip_event_play, shadowOf(again.drawable).createdFromResId)
        again.performClick()
        val localPlay = nextStarted()
        assertEquals(LocalVideoPlayActivity::class.java.name, localPlay.component!!.className)
        // Only the local copy's path is passed, not the card clips.
        assertEquals(listOf(local.absolutePath), localPlay.getStringArrayExtra("videoPath")!!.toList())
    }

    @Test
    fun eventWithoutClip() {
        // Only a clip of another time is on the card.
        put("CARDV/SOS/20200101000000F/20200101000000_0003.MP4")
        val transparent = start(LouieTransparentActivity::class.java, forEvent("20200102000000"))
        waitFor { latestToast() == "没有找到相关视频" }
        assertTrue(transparent.isFinishing)
        // Null means no screen was started after the toast.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /** Without the dashcam only the guide speaks, not a missing clip. */
    @Test
    fun eventWithoutDashcam() {
        // Clearing the card property takes the dashcam away for this test only.
        System.clearProperty("rescue.dashcam.card")
        start(LouieTransparentActivity::class.java, forEvent("20200101000000"))
        assertEquals(LouieGuideActivity::class.java.name, nextStarted().component!!.className)
        // Half a second lets any late toast appear before checking that the missing-clip toast
        // never showed.
        idle(500)
        assertFalse(ShadowToast.showedToast("没有找到相关视频"))
    }
}
