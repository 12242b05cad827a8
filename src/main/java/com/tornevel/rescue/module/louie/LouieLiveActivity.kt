/*
 * Shows a live video feed from a recorder device through LibVLC and lets the user start or stop
 * device recording, take a photo, open the remote album and switch between portrait and landscape.
 * initPlay switches the device into video mode on an IO coroutine, then builds a LibVLC engine and
 * player that draw into the SurfaceView. takePhoto releases the player, switches the device to
 * photo mode, captures, and calls initPlay again to restore the feed. Recording state lives in
 * playSwitchIv.tag; setRecording updates the buttons and the elapsed-time title, and sends the
 * start or stop command on IO. onResume rebuilds the player, and onPause pauses it; both force
 * recording off.
 */
package com.tornevel.rescue.module.louie

import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.View
import com.ntk.nvtkit.NVTKitModel
import com.ntk.util.Util
import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.launchIO
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.singleClick
import com.tornevel.rescue.module.louie.video.remote.RemoteAlbumActivity
import com.uuzuche.lib_zxing.DisplayUtil
import kotlinx.android.synthetic.main.activity_louie_live.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import org.jetbrains.anko.startActivity
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

class LouieLiveActivity : BaseLouieActivity() {

    /**
     * Wall-clock start of the current recording; the title shows the current time minus this
     * value.
     */
    private var recordStartTime: Long = 0L
    /**
     * UI coroutine that refreshes the elapsed time each second until stopRecordTimer cancels it.
     */
    private var timerTask: Job? = null
    private var mediaPlayer: MediaPlayer? = null
    private var libVLC: LibVLC? = null

    override val forcePortrait: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_louie_live)
        initView()
    }

    private fun initView() {
        backIv.singleClick {
            back()
        }
        settingIv.singleClick {
            startActivity<LouieSettingActivity>()
        }
        playSwitchIv.singleClick {
            // The tag is null before the first tap, so "!= true" makes that tap start recording;
            // setRecording then stores a Boolean here.
            setRecording(playSwitchIv.tag != true)
        }
        albumIv.singleClick {
            toAlbum()
        }
        albumTv.singleClick {
            toAlbum()
        }
        photoIv.singleClick {
            takePhoto()
        }
        photoTv.singleClick {
            takePhoto()
        }
        fullScreenIv.singleClick {
            switchFullscreen()
        }
    }

    private fun initPlay() = launchUI {
        // join waits for the device to switch modes on IO before the player opens the stream URL.
        launchIO { initPlayPreload() }.join()
        // The player of the last resume or photo is released, with its engine, before a new one.
        mediaPlayer?.release()
        libVLC?.release()
        val libVLC= LibVLC(application, arrayListOf<String>()).also { this@LouieLiveActivity.libVLC = it }
        val holder = videoView.holder
        holder.addCallback(surfaceCallback)
        val media= Media(libVLC, Uri.parse(Util.movie_url))
        MediaPlayer(libVLC).apply {
            vlcVout.setVideoSurface(holder.surface, holder)
            // In landscape the aspect ratio is screen height to screen width, and both the view
            // and the video window are made as tall as the screen is wide.
            if (isFullscreen) {
                setAspectRatio("${DisplayUtil.screenHeightPx}:${DisplayUtil.screenWidthPx}")
                val windowWidth = DisplayUtil.screenWidthPx
                val windowHeight = windowWidth
                videoGroup.layoutParams.height = windowHeight
                videoView.layoutParams.height = windowHeight
                vlcVout.setWindowSize(DisplayUtil.screenHeightPx,windowHeight)
            } else {
                setAspectRatio("4:3")
                val windowWidth = DisplayUtil.screenWidthPx
                // Portrait uses a 4:3 box as wide as the screen, e.g. 1080 px wide gives 1080 * 3
                // / 4 = 810 px tall.
                val windowHeight = windowWidth * 3 / 4
                videoGroup.layoutParams.height = windowHeight
                videoView.layoutParams.height = windowHeight
                vlcVout.setWindowSize(windowWidth, windowHeight)
            }
            // Views are attached after the surface and window size are set, and before media is
            // set and play starts.
            vlcVout.attachViews()
            setMedia(media)
            play()
            // Stored so that onPause, onDestroy, surfaceDestroyed and takePhoto can reach the
            // current player.
            mediaPlayer = this
        }
    }

    // 直播前把记录仪切回录像模式（拍照会切到拍照模式），Util.movie_url 才有画面
    private fun initPlayPreload() {
        NVTKitModel.changeMode(1)
    }

    // The player draws into the surface only while it exists, so it is paused once the surface
    // goes away; the next onResume builds a new player. It is one callback, so the holder keeps it
    // once.
    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {}

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            mediaPlayer?.pause()
        }
    }

    private fun recordingStartTask() {
        NVTKitModel.recordStart()
    }

    // Also runs on every onPause/onResume; stopping a device that is not recording does nothing.
    private fun recordingStopTask() {
        NVTKitModel.recordStop()
    }

    private fun takePhotoResult() {
        App.toast("拍照成功")
    }

    override fun onPause() {
        super.onPause()
        mediaPlayer?.pause()
        // Leaving the screen stops device recording and resets the buttons and timer.
        setRecording(false)
    }

    override fun onResume() {
        super.onResume()
        initPlay()
        // Every resume starts in the not-recording state, so the UI matches the stop command sent
        // to the device.
        setRecording(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer?.release()
        libVLC?.release()
        mediaPlayer = null
    }

    private fun back() {
        if (isFullscreen) {
            switchFullscreen()
        } else {
            finish()
        }
    }

    private fun takePhoto() {
        // The player is released first because the device leaves video mode for the photo.
        mediaPlayer?.release()
        launchIO {
            NVTKitModel.changeMode(0)
            val filePath = NVTKitModel.takePhoto()
            // The success toast appears only when the device returns a file path. initPlay runs in
            // either case and switches the device back to video mode.
            if (filePath != null) {
                launchUI { takePhotoResult() }
            }
            initPlay()
        }
    }


    /**
     * This is the only place that writes the tag. In portrait the album and photo controls are
     * hidden while recording. Settings is hidden in both orientations. Device commands run on IO
     * so the UI thread does not wait for the device.
     */
    private fun setRecording(recording: Boolean) {
        playSwitchIv.tag = recording
        if (recording) {
            startRecordTimer()
            if (isFullscreen) {
                playSwitchIv.setImageResource(R.drawable.louie_live_btn_stop_land)
            } else {
                playSwitchIv.setImageResource(R.drawable.louie_live_btn_stop)
                albumTv.visibility = View.GONE
                albumIv.visibility = View.GONE
                photoTv.visibility = View.GONE
                photoIv.visibility = View.GONE

            }
            settingIv.visibility = View.GONE
            recordStatusView.visibility = View.VISIBLE
            launchIO { recordingStartTask() }
        } else {
            stopRecordTimer()
            if (isFullscreen) {
                playSwitchIv.setImageResource(R.drawable.louie_live_btn_play_land)
            } else {
                playSwitchIv.setImageResource(R.drawable.louie_live_btn_play)
                albumTv.visibility = View.VISIBLE
                albumIv.visibility = View.VISIBLE
                photoTv.visibility = View.VISIBLE
                photoIv.visibility = View.VISIBLE
            }
            settingIv.visibility = View.VISIBLE
            recordStatusView.visibility = View.GONE
            launchIO { recordingStopTask() }
        }
    }

    private fun startRecordTimer() {
        recordStartTime = System.currentTimeMillis()
        timerTask = launchUI {
            // The loop ends only through cancel() in stopRecordTimer.
            while (true) {
                val milliSeconds = System.currentTimeMillis() - recordStartTime
                titleTv.text = milliSeconds.toDurationDesc()
                delay(1000)
            }
        }
    }

    private fun stopRecordTimer() {
        titleTv.text = "LOUIE"
        timerTask?.cancel()
    }

    override fun showMist() {
        mist.visibility = View.VISIBLE
        showLoading()
    }

    override fun hideMist() {
        mist.visibility = View.GONE
        dismissLoading()
    }

    private fun switchFullscreen() {
        // isFullscreen is read back from requestedOrientation, so each call flips between the two
        // orientations.
        requestedOrientation = if (isFullscreen) {
            //竖屏
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            //横屏
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    /**
     * Formats milliseconds as hours:minutes:seconds, e.g. 3725000 ms gives 3725 s, 62 min and 1 h,
     * which prints "01:02:05". Hours are not wrapped, so they can exceed 99.
     */
    private fun Long.toDurationDesc(): String {
        val second = this / 1000
        val minute = second / 60
        val hour = minute / 60
        return String.format("%02d:%02d:%02d", hour , minute%60, second%60)
    }

    /**
     * Only an explicit landscape request counts as fullscreen; any other requested orientation
     * counts as portrait.
     */
    private val isFullscreen: Boolean
        get() = requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

    private fun toAlbum() {
        startActivity<RemoteAlbumActivity>()
    }
}
