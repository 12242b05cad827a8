/*
 * Shows the media files on a connected device in a two-column grid with video, photo and event
 * tabs, and lets the user play, delete or download them. Once storage permission is granted, the
 * device file list is fetched into Louie.filesResult, and each tab's list is built from it and
 * cached on Louie, so later tab switches and resumes reuse those lists. Item clicks open a local
 * player when LouieFileStore already holds the file and a remote player otherwise. Deletions run
 * on an IO coroutine one file at a time, while downloads go through Aria and are tracked in a set
 * of local paths that the annotated callbacks drain.
 */
package com.tornevel.rescue.module.louie.video.remote

import android.Manifest
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import com.afollestad.materialdialogs.MaterialDialog
import com.arialyy.annotations.Download
import com.arialyy.aria.core.Aria
import com.arialyy.aria.core.task.DownloadTask
import com.ntk.nvtkit.NVTKitModel
import com.ntk.util.FileItem
import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.asyncIO
import com.tornevel.rescue.base.launchIO
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.addHeaders
import com.tornevel.rescue.extension.dateLimit
import com.tornevel.rescue.extension.getAllImages
import com.tornevel.rescue.extension.getAllVideos
import com.tornevel.rescue.extension.getSosVideos
import com.tornevel.rescue.extension.mapToFileWrappers
import com.tornevel.rescue.extension.setOnClickListener
import com.tornevel.rescue.extension.singleClick
import com.tornevel.rescue.extension.takeEventFromUrl
import com.tornevel.rescue.extension.transformToLocalPath
import com.tornevel.rescue.module.louie.BaseLouieActivity
import com.tornevel.rescue.module.louie.Louie
import com.tornevel.rescue.module.louie.video.GridSpaceItemDecoration
import com.tornevel.rescue.module.louie.video.local.LocalVideoPlayActivity
import com.tornevel.rescue.store.LouieFileStore
import com.yanzhenjie.permission.AndPermission
import java.net.URLEncoder
import kotlinx.android.synthetic.main.activity_remote_album.*
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import org.jetbrains.anko.dip

/**
 * Aria delivers download events to the annotated methods at the end only between the register call
 * in onCreate and the unRegister call in onDestroy.
 */
class RemoteAlbumActivity : BaseLouieActivity() {

    /**
     * Set by selectTab and true only on the event tab; onFileItemClicked reads it to choose event
     * playback over plain file playback.
     */
    var eventMode = false

    /**
     * Null until the first tab is selected, so onResume does nothing before initTabs has run,
     * including while permission is still pending.
     */
    var selectedTab: View? = null

    /** Local paths of the downloads this screen started that have not ended yet. */
    private val downloads = mutableSetOf<String>()

    /**
     * Created lazily on first use, with the selection and click callbacks attached before any rows
     * are bound.
     */
    val adapter by lazy {
        AlbumAdapter(this).apply {
            selectionChangeListener = this@RemoteAlbumActivity::recountSelectedItems
            itemClickListener = this@RemoteAlbumActivity::onFileItemClicked
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remote_album)
        Aria.download(this).register()
        // initView runs only from onGranted, so if the storage permissions are refused the screen
        // keeps no listeners and loads nothing.
        AndPermission.with(this)
            .runtime()
            .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            .onGranted { initView() }
            .start()
    }

    override fun onDestroy() {
        super.onDestroy()
        Aria.download(this).unRegister()
    }

    override fun onResume() {
        super.onResume()
        refreshTab()
    }

    private fun initView() {
        backIv.singleClick { finish() }
        actionTv.singleClick { switchMode() }

        deleteIv.singleClick { deleteSelectedItems() }

        downloadIv.singleClick { downloadSelectedFiles() }

        initRecyclerView()
        // The file list is fetched only when Louie.filesResult is null, so a list cached by an
        // earlier visit skips the device request; tabs are wired only after the fetch returns.
        launchIO(withLoading = true) {
            NVTKitModel.changeMode(2)
            Louie.filesResult = Louie.filesResult ?: NVTKitModel.getFileList()
            launchUI { initTabs() }
        }
    }

    private fun initRecyclerView() {
        fileRv.adapter = adapter
        fileRv.layoutManager = GridLayoutManager(this, 2).apply {
            // The adapter's view type doubles as the span size, so a row whose type is 2 fills
            // both columns of this grid and a type of 1 takes one column.
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return adapter.getItemViewType(position)
                }
            }
        }
        fileRv.context.run {
            fileRv.addItemDecoration(
                GridSpaceItemDecoration(
                    this,
                    2,
                    dip(16),
                    adapter
                )
            )
        }
    }

    private fun initTabs() {
        arrayOf<View>(videoTabTv, photoTabTv, eventTabTv)
            .setOnClickListener { selectTab(it) }
        selectTab(videoTabTv)
    }

    private fun refreshTab() {
        selectedTab?.run { selectTab(this) }
    }

    private fun switchMode() {
        adapter.switchMode()
        if (adapter.selectMode) {
            actionTv.text = "取消"
            selectGroup.visibility = View.VISIBLE
        } else {
            actionTv.text = "选择"
            selectGroup.visibility = View.GONE
        }
    }

    private fun resetMode() {
        adapter.resetMode()
        actionTv.text = "选择"
        selectGroup.visibility = View.GONE
    }

    /**
     * resetMode runs first so that selection state never carries over from the previous tab.
     */
    private fun selectTab(selectedView: View) = launchUI(withLoading = true) {
        resetMode()
        arrayOf<TextView>(videoTabTv, photoTabTv, eventTabTv).forEach {
            it.setBackgroundResource(
                if (it == selectedView) {
                    R.drawable.shape_bg_selected_album
                } else {
                    R.color.transparent
                }
            )
        }

        val list = when (selectedView) {
            videoTabTv -> {
                // A null or empty cached list both lead to a new build, so a tab whose list came
                // back empty is rebuilt on every visit.
                if (Louie.videos.isNullOrEmpty()) {
                    getVideoListAsync().await().also { Louie.videos = it }
                } else {
                    Louie.videos!!
                }
            }
            photoTabTv -> {
                if (Louie.photos.isNullOrEmpty()) {
                    getPhotoListAsync().await().also { Louie.photos = it }
                } else {
                    Louie.photos!!
                }
            }
            eventTabTv -> {
                if (Louie.events.isNullOrEmpty()) {
                    getEventVideoListAsync().await().also { Louie.events = it }
                } else {
                    Louie.events!!
                }
            }
            else -> throw Exception()
        }
        // The flag passed here is true only for the video tab.
        adapter.refreshAllWithLimit(list.toMutableList(), selectedView == videoTabTv)
        eventMode = (selectedView == eventTabTv)
        selectedTab = selectedView
    }

    private fun getVideoListAsync(): Deferred<List<FileWrapper>> = asyncIO {
        // Only the video list is passed through dateLimit; the event and photo lists keep every
        // mapped file.
        Louie.filesResult?.getAllVideos().mapToFileWrappers().addHeaders().dateLimit()
    }

    private fun getEventVideoListAsync(): Deferred<List<FileWrapper>> = asyncIO {
        Louie.filesResult?.getSosVideos().mapToFileWrappers().addHeaders()
    }

    private fun getPhotoListAsync(): Deferred<List<FileWrapper>> = asyncIO {
        Louie.filesResult?.getAllImages().mapToFileWrappers().addHeaders()
    }

    private fun recountSelectedItems() {
        // For example, two selected rows give a label with the count 2, and no selected rows
        // restore the default label.
        val count = adapter.data.count { it.selected }
        if (count == 0) {
            selectTv.text = "选择项目"
        } else {
            selectTv.text = "已选择${count}项"
        }
    }

    private fun onFileItemClicked(item: FileWrapper) {
        // Nothing happens when the item has no file or the file has no path.
        item.file?.illegalPath?.run {
            if (eventMode) {
                // In event mode, a click whose URL yields no event is ignored.
                val event = takeEventFromUrl() ?: return
                if (LouieFileStore.containsFile(this)) {
                    LocalVideoPlayActivity.startForEvent(this@RemoteAlbumActivity, event)
                } else {
                    RemoteVideoPlayActivity.startForEvent(this@RemoteAlbumActivity, event)
                }
            } else {
                if (LouieFileStore.containsFile(this)) {
                    // A file found in the store but with no local path mapping is also ignored.
                    val localPath = transformToLocalPath() ?: return
                    LocalVideoPlayActivity.start(this@RemoteAlbumActivity, localPath)
                } else {
                    RemoteVideoPlayActivity.start(this@RemoteAlbumActivity, this)
                }
            }
        }
    }

    private fun deleteSelectedItems() = launchUI {
        // Only selected rows that carry a file are deleted; rows without one stay in the list.
        val items = adapter.data
            .filter { it.selected }
            .filter { it.file != null }
        if (items.isEmpty()) {
            switchMode()
            return@launchUI
        }
        // Touching outside cannot dismiss the dialog. Confirm completes the deferred; cancel
        // cancels it, so await throws and this coroutine ends before any row is removed.
        var confirmed = CompletableDeferred<Unit>()
        MaterialDialog.Builder(this@RemoteAlbumActivity)
            .canceledOnTouchOutside(false)
            .content("确认要删除这些文件？")
            .positiveText("确认")
            .negativeText("取消")
            .onPositive { _, _ -> confirmed.complete(Unit) }
            .onNegative { _, _ -> confirmed.cancel() }
            .show()
        confirmed.await()

        // change UI state
        adapter.data.removeAll(items)
        adapter.notifyDataSetChanged()

        items.mapNotNull { item -> item.file }.run(::deleteRemoteFiles)
        switchMode()
    }

    private fun deleteRemoteFiles(files: List<FileItem>) = launchIO(withLoading = true) {
        files.forEach { file ->
            val result = NVTKitModel.delFileFromUrl(URLEncoder.encode(file.FPATH, "ISO-8859-1"))
            // A non-null result counts as success; only then is Louie told the path was deleted.
            if (result != null) {
                Louie.notifyFileDeleted(file.illegalPath)
            }
        }
        // Reloads whichever tab is current once every request has been tried.
        refreshTab()
    }

    private fun downloadSelectedFiles() {
        // filter out download-completed files
        val items = adapter.data.filter { it.selected }
            .filter { it.file != null }
            .mapNotNull { it.file?.illegalPath }
        // Drops paths that have no local mapping and paths LouieFileStore already holds; the map
        // call inside the filter only tests for null.
        val targets = items.filter { path ->
            path.transformToLocalPath() ?: return@filter false
            !LouieFileStore.containsFile(path)
        }
        targets.forEach { path ->
            val localPath = path.transformToLocalPath()!!
            // The local path is recorded before the task is created, so the callbacks below can
            // match each finished task to this set.
            downloads += localPath
            Aria.download(this).load(path).setFilePath(localPath).ignoreFilePathOccupy().create()
        }
        // The start toast is shown only when at least one new download was queued.
        if (targets.isNotEmpty()) App.toast("开始下载")
        switchMode()
    }

    @Download.onTaskComplete
    fun downloadComplete(task: DownloadTask?) {
        // Tasks this screen did not start are ignored, because remove returns false for them. With
        // three downloads running, the completion toast shows only after the third one ends.
        if (task != null && downloads.remove(task.filePath) && downloads.isEmpty()) App.toast("下载完成")
    }

    @Download.onTaskFail
    fun downloadFail(task: DownloadTask?) {
        // Each failed tracked download shows its own toast. Its removal from the set still lets
        // the completion toast fire when the remaining downloads finish.
        if (task != null && downloads.remove(task.filePath)) App.toast("下载失败")
    }

}
