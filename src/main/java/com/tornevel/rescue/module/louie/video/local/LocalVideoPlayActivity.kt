/*
 * Plays the media paths passed in the intent one after another, with a seek bar, a play/pause
 * toggle, an orientation toggle and a delete button. initView wires up the controls, prepares the
 * first path, then restores the saved position and play state. prepareToPlay suspends until the
 * player is prepared or reports an error, and when a video completes the next index is prepared
 * and started. The fields mediaPlayer, playing and currentPosition are shared by the lifecycle
 * callbacks, the seek bar listener and a 16 ms polling job. A path that is not a video is shown as
 * an image, and the seek controls are hidden.
 */
package com.tornevel.rescue.module.louie.video.local

import android.content.Context
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.isVideoUrl
import com.tornevel.rescue.extension.loadUrl
import com.tornevel.rescue.extension.singleClick
import com.tornevel.rescue.extension.toDurationDesc
import com.tornevel.rescue.store.LouieFileStore
import kotlinx.android.synthetic.main.activity_play_video.*
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import org.jetbrains.anko.startActivity
import java.io.File

/**
 * The class is open and initView and deleteVideo are protected open, so subclasses can change
 * setup and deletion.
 */
open class LocalVideoPlayActivity : BaseActivity() {
    companion object {
        const val KEY_VIDEO_PATH = "videoPath"
        const val KEY_PLAYING = "playing"
        const val KEY_POSITION = "position"

        /**
         * The single path is wrapped in a one-element array, so both launchers use the same extra
         * key and type.
         */
        fun start(context: Context, path: String) {
            context.startActivity<LocalVideoPlayActivity>(KEY_VIDEO_PATH to arrayOf<String?>(path))
        }

        /**
         * Nothing is launched when the store returns null for the event. Otherwise the absolute
         * file paths are passed in list order.
         */
        fun startForEvent(context: Context, event: String) {
            LouieFileStore.loadEvent(event)?.files?.let {
                context.startActivity<LocalVideoPlayActivity>(KEY_VIDEO_PATH to it.map {
                    it.absolutePath
                }.toTypedArray())
            }
        }
    }

    private var mediaPlayer: MediaPlayer? = null
    /**
     * This is read lazily from the launching intent the first time initView or prepareToPlay
     * touches it.
     */
    val videoPaths by lazy { intent.getStringArrayExtra(KEY_VIDEO_PATH) }
    /**
     * This stays null until seekTo or the polling job sets it. onResume skips its seek while it is
     * null, and onSaveInstanceState saves 0 in that case.
     */
    private var currentPosition: Int? = null
    private var playing: Boolean = false

    private var recordPositionTask: Job? = null

    override val forcePortrait: Boolean
        get() = false

    // Set while the orientation changes so that onPause/onResume leave playback alone
    private var pauseBecauseOfFullScreen: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_play_video)
        initView(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArray(KEY_VIDEO_PATH, videoPaths)
        outState.putBoolean(KEY_PLAYING, playing)
        outState.putInt(KEY_POSITION, currentPosition ?: 0)
    }

    override fun onPause() {
        super.onPause()
        // Playback is paused only if it is running and the pause was not caused by the full-screen
        // button's rotation.
        if (playing && !pauseBecauseOfFullScreen) {
            playOrStop()
        }
    }

    override fun onResume() {
        super.onResume()
        if (pauseBecauseOfFullScreen) {
            pauseBecauseOfFullScreen = false
        } else {
            launchUI {
                // After 500 ms the last recorded position is reapplied. If there is no player yet,
                // seekTo only records it.
                delay(500L)
                currentPosition?.let {
                    seekTo(it)
                }
            }
        }
    }

    protected open fun initView(savedInstanceState: Bundle?) {
        launchUI {
            backIv.singleClick { finish() }

            startOrStopIv.singleClick { playOrStop() }

            fullScreenIv.singleClick { switchScreenMode() }

            deleteIv.singleClick { deleteVideo() }

            videoSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    videoPositionTv.text = progress.toDurationDesc()
                    // Only drags by the user move the player. Progress set by polling or seekTo
                    // only refreshes the position label.
                    if (fromUser) {
                        mediaPlayer?.seekTo(progress)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }

            })

            showLoading()
            // Joins until the first path is prepared, so the restore below runs with mediaPlayer
            // set; for a non-video or failed first path the join returns and mediaPlayer stays null.
            prepareToPlay(0).join()
            dismissLoading()
            savedInstanceState?.let {
                val wasPlaying = it.getBoolean(KEY_PLAYING)
                val position = it.getInt(KEY_POSITION)
                seekTo(position)
                if (wasPlaying) {
                    // playing is forced to false so that playOrStop takes its start branch and
                    // resumes playback.
                    playing = false
                    playOrStop()
                }
            } ?: run {
                // A fresh launch starts paused at position 0.
                seekTo(0)
            }
        }
    }

    fun switchScreenMode() {
        pauseBecauseOfFullScreen = true
        // Any orientation other than landscape, including the initial one, switches to landscape.
        // Landscape switches back to portrait.
        requestedOrientation = if (requestedOrientation != SCREEN_ORIENTATION_LANDSCAPE) {
            SCREEN_ORIENTATION_LANDSCAPE
        } else {
            SCREEN_ORIENTATION_PORTRAIT
        }
    }

    fun playOrStop() {
        if (playing) {
            mediaPlayer?.pause()
            // Stopping the poll leaves currentPosition at the last polled value, which onResume
            // and the saved state reuse.
            recordPositionTask?.cancel()
        } else {
            try {
                mediaPlayer?.start()
            } catch (ex: Exception) {
                // A player that cannot start leaves the state, icon and polling as stopped.
                return
            }
            recordPositionTask = startRecordPositionTask()
        }
        switchPlayStatus(!playing)
    }

    fun prepareToPlay(index: Int): Job {
        return launchUI {
            // index must be within videoPaths.
            val path = videoPaths[index]
            if (path.isVideoUrl()) {
                val preparation = CompletableDeferred<Unit>()
                videoView.setMediaController(null)
                // The "http" prefix also matches https. Such paths go through a Uri, and all
                // others are treated as file paths.
                if (path.startsWith("http")) {
                    videoView.setVideoURI(Uri.parse(path))
                } else {
                    videoView.setVideoPath(path)
                }
                videoView.requestFocus()
                videoView.setOnPreparedListener {
                    mediaPlayer = it
                    // The seek bar range is the duration in milliseconds. For example, a 90 s clip
                    // gives max 90000.
                    videoSeekBar.max = it.duration
                    videoDurationTv.text = it.duration.toDurationDesc()
                    preparation.complete(Unit)
                }
                videoView.setOnErrorListener { mp, what, extra ->
                    switchPlayStatus(false)
                    preparation.complete(Unit)
                    true
                }
                videoView.setOnCompletionListener { mp ->
                    recordPositionTask?.cancel()
                    // With three paths, completing index 0 or 1 chains to the next one. Completing
                    // index 2 leaves playback stopped at position 0.
                    currentPosition = 0
                    switchPlayStatus(false)
                    if (index < videoPaths.size - 1) {
                        autoPlayNext(index + 1)
                    }
                }
                // Suspends until onPrepared fires, or onError when preparation fails.
                preparation.await()
            } else {
                // An image path shows the photo and hides the position label, duration label and
                // seek bar.
                playPhotoIv.visibility = View.VISIBLE
                playPhotoIv.loadUrl(path)
                hideVideoGroup()
            }
        }
    }

    fun autoPlayNext(index: Int): Job {
        return launchUI {
            // An index past the end does nothing, so no loading indicator is shown.
            if (index < videoPaths.size) {
                showLoading()
                prepareToPlay(index).join()
                dismissLoading()
                // Completion has already set playing to false, so this call starts playback.
                playOrStop()
            }
        }
    }

    fun switchPlayStatus(playing: Boolean) {
        // The parameter shadows the field, hence the this qualifier. This keeps the flag and the
        // icon in step.
        this.playing = playing
        if (playing) {
            startOrStopIv.setImageResource(R.drawable.icon_stop)
        } else {
            startOrStopIv.setImageResource(R.drawable.icon_play)
        }
    }

    fun seekTo(position: Int) {
        // The position is recorded even without a player, so onResume can apply it later.
        currentPosition = position
        mediaPlayer?.let {
            it.seekTo(position)
            videoSeekBar.progress = position
        }
    }

    // Polls the player position to keep the seek bar in sync while playing
    private fun startRecordPositionTask(): Job {
        return launchUI {
            // Polling runs every 16 ms, about 60 times a second, until playOrStop or completion
            // cancels it.
            delay(16)
            while (true) {
                mediaPlayer?.currentPosition?.let {
                    currentPosition = it
                    videoSeekBar.progress = it
                }
                delay(16L)
            }
        }
    }

    fun hideVideoGroup() {
        videoPositionTv.visibility = View.GONE
        videoDurationTv.visibility = View.GONE
        videoSeekBar.visibility = View.GONE
    }

    protected open fun deleteVideo() {
        // Every path in the list is deleted, not only the one on screen. Then a toast is shown and
        // the activity closes.
        videoPaths.map { File(it) }.forEach {
            it.delete()
        }
        App.toast("删除成功")
        finish()
    }
}
