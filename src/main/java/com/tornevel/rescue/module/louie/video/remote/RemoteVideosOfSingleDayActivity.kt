/*
 * Shows the videos stored on the device for a single day in a two-column grid, and lets the user
 * open one for playback or select several and delete them. The day comes from the launching
 * intent. The list is built from Louie.filesResult, turned into wrappers with headers, and then
 * filtered to that day. AlbumAdapter holds the data: its select mode drives the toolbar text and
 * the selection bar, and its selection callback refreshes the count label. Deleting updates the
 * adapter first and then asks the device to delete each file on an IO coroutine.
 */
package com.tornevel.rescue.module.louie.video.remote

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.afollestad.materialdialogs.MaterialDialog
import com.tornevel.rescue.R
import com.tornevel.rescue.base.launchIO
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.addHeaders
import com.tornevel.rescue.extension.getAllVideos
import com.tornevel.rescue.extension.mapToFileWrappers
import com.tornevel.rescue.extension.singleClick
import com.tornevel.rescue.extension.takeLocalDateStringWithoutSeparator
import com.tornevel.rescue.extension.transformToLocalPath
import com.tornevel.rescue.module.louie.BaseLouieActivity
import com.tornevel.rescue.module.louie.Louie
import com.tornevel.rescue.module.louie.video.GridSpaceItemDecoration
import com.tornevel.rescue.module.louie.video.local.LocalVideoPlayActivity
import com.tornevel.rescue.store.LouieFileStore
import com.ntk.nvtkit.NVTKitModel
import com.ntk.util.FileItem
import java.net.URLEncoder
import kotlinx.android.synthetic.main.activity_remote_videos_of_single_day.*
import kotlinx.coroutines.CompletableDeferred
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity

/**
 *  Description: 设备端某一天的视频
 */
class RemoteVideosOfSingleDayActivity : BaseLouieActivity() {

    companion object {
        private const val KEY_DATE_TIME = "dateTime"

        /**
         * The day string is passed as an intent extra under KEY_DATE_TIME, and the date field
         * reads it back later.
         */
        fun start(context: Context, dateTime: String) {
            context.startActivity<RemoteVideosOfSingleDayActivity>(KEY_DATE_TIME to dateTime)
        }
    }

    /**
     * Built on first use in initRecyclerView. Both callbacks route back into this activity: a
     * selection change recounts the label, and a click opens playback.
     */
    private val adapter by lazy {
        AlbumAdapter(this).apply {
            selectionChangeListener = {
                recountSelectedItems()
            }
            itemClickListener = {
                onFileItemClicked(it)
            }
        }
    }

    /**  文件对应的日期  */
    private val date by lazy { intent.getStringExtra(KEY_DATE_TIME)?.takeLocalDateStringWithoutSeparator() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remote_videos_of_single_day)
        initView()
    }

    private fun initView() = launchUI(true) {
        backIv.singleClick { finish() }
        actionTv.singleClick { switchMode() }
        deleteIv.singleClick { deleteSelectedItems() }
        initRecyclerView()
        // Both sides pass through takeLocalDateStringWithoutSeparator, so they compare in the same
        // form. If the extra is missing, date is null, and only entries whose converted time is
        // also null pass the filter.
        Louie.filesResult?.getAllVideos()
                .mapToFileWrappers()
                .addHeaders()
                .filter { it.time?.takeLocalDateStringWithoutSeparator() == date }
                .apply { adapter.refreshAll(this.toMutableList()) }
    }

    private fun initRecyclerView() {
        fileRv.adapter = adapter
        fileRv.layoutManager = GridLayoutManager(this, 2)
                .apply {
                    spanSizeLookup =
                            object : GridLayoutManager.SpanSizeLookup() {
                                // The item view type doubles as the span count out of 2. A type of
                                // 2 fills a whole row, and a type of 1 takes half a row.
                                override fun getSpanSize(position: Int): Int {
                                    return adapter.getItemViewType(position)
                                }
                            }
                }
        fileRv.addItemDecoration(
                GridSpaceItemDecoration(fileRv.context, 2, fileRv.context.dip(16), adapter)
        )
    }

    private fun deleteSelectedItems() = launchUI {
        // Only selected wrappers that carry a file can be deleted.
        val items = adapter.data.filter { it.selected }.filter { it.file != null }
        // If nothing can be deleted, the button just leaves select mode.
        if (items.isEmpty()) {
            switchMode()
            return@launchUI
        }
        // The dialog resolves this deferred. Cancelling it makes await throw, which ends this
        // coroutine, so nothing is removed and select mode stays on.
        val deferred = CompletableDeferred<Unit>()
        MaterialDialog.Builder(this@RemoteVideosOfSingleDayActivity)
                .canceledOnTouchOutside(false)
                .content("确认要删除这些文件？")
                .positiveText("确认").negativeText("取消")
                .onPositive { _, _ -> deferred.complete(Unit) }
                .onNegative { _, _ -> deferred.cancel() }
                .show()

        deferred.await()
        // The list is updated before the device replies, so rows disappear even if a device delete
        // later fails.
        adapter.data.removeAll(items)
        adapter.notifyDataSetChanged()
        // This starts a separate coroutine and does not wait for it, so switchMode runs at once.
        deleteRemoteFiles(items.mapNotNull { it.file })
        switchMode()
    }

    private fun deleteRemoteFiles(files: List<FileItem>) = launchIO(true) {
        // Each path is percent-encoded as ISO-8859-1 before it goes into the request. Each call
        // runs in turn on the IO launch; a deleted file leaves the album's cached lists too.
        files.forEach { file ->
            if (NVTKitModel.delFileFromUrl(URLEncoder.encode(file.FPATH, "ISO-8859-1")) != null) Louie.notifyFileDeleted(file.illegalPath)
        }
    }

    private fun recountSelectedItems() {
        // For example, three selected rows show "已选择3项", and zero selected rows show the prompt
        // text.
        selectTv.text = adapter.data.count { it.selected }.let {
            if (it == 0) "选择项目"
            else "已选择${it}项"
        }
    }

    private fun onFileItemClicked(fileWrapper: FileWrapper) {
        val path = fileWrapper.file?.illegalPath ?: return
        // A video already saved locally plays from its local path. If that path cannot be derived,
        // the click does nothing.
        if (LouieFileStore.containsFile(path)) {
            val localPath = path.transformToLocalPath() ?: return
            LocalVideoPlayActivity.start(this, localPath)
        } else
            RemoteVideoPlayActivity.start(this, path)
    }

    /**
     * The adapter flips first, and the toolbar text and selection bar then follow its new state.
     */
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
}
