/*
 * Plays videos that live on the device's SD card by reusing the local player, and adds downloading
 * and remote deletion. Downloads run one file at a time through Aria. Each completed task triggers
 * the next missing path, until every path is in LouieFileStore. The Aria registration made in
 * onCreate is what routes task events to the annotated callbacks, and it is undone in onDestroy.
 */
package com.tornevel.rescue.module.louie.video.remote

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.arialyy.annotations.Download
import com.arialyy.aria.core.Aria
import com.arialyy.aria.core.task.DownloadTask
import com.ntk.nvtkit.NVTKitModel
import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.TaskBinder
import com.tornevel.rescue.base.launchIO
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.getAllVideosOfEvent
import com.tornevel.rescue.extension.singleClick
import com.tornevel.rescue.extension.transformToLocalPath
import com.tornevel.rescue.extension.transformToSdCardUrl
import com.tornevel.rescue.module.louie.Louie
import com.tornevel.rescue.module.louie.video.local.LocalVideoPlayActivity
import com.tornevel.rescue.store.LouieFileStore
import java.net.URLEncoder
import org.jetbrains.anko.startActivity
import timber.log.Timber

class RemoteVideoPlayActivity : LocalVideoPlayActivity() {

    companion object {

        fun start(context: Context, path: String) {
            context.startActivity<RemoteVideoPlayActivity>("videoPath" to arrayOf(path))
        }

        /**
         * Returns silently when Louie.filesResult is null; the empty-result toast only shows if
         * the context is a TaskBinder.
         */
        fun startForEvent(context: Context, event: String) {
            val fileResult = Louie.filesResult ?: return
            val videos = fileResult.getAllVideosOfEvent(event)
            val paths = videos.map { it.illegalPath }.toList().toTypedArray()
            if (paths.isEmpty()) {
                (context as? TaskBinder)?.launchUI { App.toast("没有找到相关视频") }
                return
            }
            context.startActivity<RemoteVideoPlayActivity>("videoPath" to paths)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this registration the @Download-annotated methods below would receive no task
        // events.
        Aria.download(this).register()
    }

    override fun onDestroy() {
        super.onDestroy()
        Aria.download(this).unRegister()
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        setDownloadUi()
        findViewById<ImageView>(R.id.downloadIv).singleClick {
            downloadFile()
            App.toast("开始下载")
        }
    }

    // The download button is hidden once every video is stored locally.
    private fun setDownloadUi() {
        videoPaths.forEach { Timber.i("test!!!videoPath=${it}") }
        findViewById<ImageView>(R.id.downloadIv).visibility = if (videoPaths.all { LouieFileStore.containsFile(it) }) View.GONE
        else View.VISIBLE
    }

    private fun downloadFile() {
        // Each call picks the first path not yet stored locally, so repeated calls walk the list
        // in order; once none remain, the completion toast is shown instead.
        val sdCardPath = videoPaths.firstOrNull { !LouieFileStore.containsFile(it) } ?: run {
            App.toast("下载完成")
            return
        }
        // A null local path ends the download chain here, with no toast or loading indicator.
        val localPath = sdCardPath.transformToLocalPath() ?: return
        showLoading()
        Aria.download(this)
            .load(sdCardPath)
            .setFilePath(localPath)
            .ignoreFilePathOccupy()
            .create()
    }

    @Download.onTaskRunning
    fun downloading(task: DownloadTask?) {
        Timber.i("download progress: ${task?.percent}")
    }

    @Download.onTaskComplete
    fun downloadComplete(task: DownloadTask?) {
        dismissLoading()
        setDownloadUi()
        // Continues the chain with the next missing file; a failure callback does not do this, so
        // one failure stops the remaining downloads.
        downloadFile()
    }

    @Download.onTaskFail
    fun downloadFail(task: DownloadTask?) {
        dismissLoading()
        App.toast("下载失败")
        setDownloadUi()
    }

    override fun deleteVideo() {
        launchIO {
            // Each path is deleted on the device via its SD-card URL encoded as ISO-8859-1; a
            // non-null result counts as success and notifies Louie for that path.
            val results = videoPaths.map {
                val deletedFilePath = NVTKitModel.delFileFromUrl(
                    URLEncoder.encode(
                        it.transformToSdCardUrl(), "ISO-8859-1"
                    )
                )
                if (deletedFilePath != null) Louie.notifyFileDeleted(it)
                return@map deletedFilePath
            }
            // Closes the screen only if every deletion succeeded; otherwise files already deleted
            // stay deleted and the results are only logged.
            if (results.none { it == null }) {
                launchUI {
                    App.toast("删除成功")
                    finish()
                }
            } else {
                results.forEach { Timber.i("test!!!result=${it}") }
            }
        }
    }
}
