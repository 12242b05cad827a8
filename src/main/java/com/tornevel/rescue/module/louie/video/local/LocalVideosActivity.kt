/*
 * Lists stored videos in a two-column grid. Plain videos come first with no heading, then each
 * event's videos under a date header row. One VideoWrapper list feeds the adapter, the span lookup
 * and the spacing decoration. A row is a header only when its wrapper has no file. A select mode,
 * switched from actionTv, turns row taps from playback into toggling, and deleting removes the
 * selected rows and their files.
 */
package com.tornevel.rescue.module.louie.video.local

import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.RecyclerAdapter
import com.tornevel.rescue.extension.loadUrl
import com.tornevel.rescue.extension.singleClick
import com.tornevel.rescue.extension.takeLocalDateWithoutSeparator
import com.tornevel.rescue.extension.takeTimeFromFileName
import com.tornevel.rescue.extension.toDurationDesc
import com.tornevel.rescue.module.louie.video.GridSpaceItemDecoration
import com.tornevel.rescue.store.LouieFileStore
import kotlinx.android.synthetic.main.activity_local_video.*
import kotlinx.android.synthetic.main.item_local_video.view.*
import kotlinx.android.synthetic.main.item_local_video_header.view.*
import org.jetbrains.anko.dip
import java.io.File

class LocalVideosActivity : BaseActivity() {
    companion object {
        private const val BODY = 1
        private const val HEADER = 2
    }

    /**
     * Built lazily, so it is first created when initVideos attaches it, after setContentView. The
     * click handlers inside read selectMode when they run, not when they are bound.
     */
    val adapter: RecyclerAdapter<VideoWrapper>
            by lazy {
                object : RecyclerAdapter<VideoWrapper>() {
                    override fun createView(
                        parent: ViewGroup,
                        viewType: Int
                    ): View {
                        // The view type from getItemViewType picks the layout. Any type other than
                        // BODY gets the header layout.
                        return if (viewType == BODY)
                            LayoutInflater.from(this@LocalVideosActivity).inflate(
                                R.layout.item_local_video,
                                parent,
                                false
                            )
                        else LayoutInflater.from(this@LocalVideosActivity).inflate(
                                R.layout.item_local_video_header,
                                parent,
                                false
                            )
                    }

                    override fun View.bindView(data: VideoWrapper, position: Int) {
                        val itemView = this
                        val viewType = getItemViewType(position)
                        if (viewType == BODY) {
                            itemView.startTimeTv.text = data.time

                            // The file is prepared on every bind just to read its length. The
                            // player is released in finally even when preparing throws, and in
                            // that case the duration text is cleared.
                            val video = data.video
                            // Duration is read by preparing a MediaPlayer on each bind, so each
                            // scroll onto the row opens the file again.
                            var mp: MediaPlayer? = null
                            try {
                                mp = MediaPlayer()
                                mp.setDataSource(video?.path)
                                mp.prepare()
                                // MediaPlayer reports -1 when no duration is available, and that
                                // shows as "00:00".
                                if (mp.duration == -1) {
                                    itemView.durationTv.text = "00:00"
                                } else {
                                    itemView.durationTv.text = mp.duration.toDurationDesc()
                                }
                            } catch (e: Exception) {
                                itemView.durationTv.text = ""
                            } finally {
                                mp?.release()
                            }
                            // Shows size in megabytes with two decimals: 5,242,880 bytes gives
                            // 5242880 / 1024 / 1024 = 5.00MB.
                            itemView.fileSizeTv.text = video?.run {
                                val len = length()
                                "%.2fMB".format(len / 1024f / 1024f)
                            } ?: ""
                            itemView.videoThumbIv.loadUrl(data.video?.absolutePath)
                            itemView.checkIv.visibility = if (data.selected)
                                View.VISIBLE else View.GONE
                            // The position is captured at bind time. In select mode a tap flips
                            // the flag, rebinds this row so the check mark follows, and refreshes
                            // the count label. Otherwise it opens the player on the file's
                            // absolute path.
                            itemView.singleClick {
                                if (selectMode) {
                                    data.selected = !data.selected
                                    notifyItemChanged(position)
                                    recountSelectedItems()
                                } else {
                                    LocalVideoPlayActivity.start(
                                        this@LocalVideosActivity,
                                        data.video!!.absolutePath
                                    )
                                }
                            }
                        } else {
                            // The header row shows the date parsed from the event string. A null
                            // time leaves the text null.
                            itemView.dateTv.text = data.time?.takeLocalDateWithoutSeparator()?.toString()
                        }
                    }

                    /**
                     * Only wrappers built with newTime have a null video, so they alone become
                     * headers.
                     */
                    override fun getItemViewType(position: Int): Int {
                        return if (getItem(position).video == null)
                            HEADER else BODY
                    }

                    /**
                     * Besides replacing the rows, this shows the empty-state text whenever the new
                     * list has no rows.
                     */
                    override fun refreshAll(data: MutableList<VideoWrapper>) {
                        super.refreshAll(data)
                        emptyTv.visibility = if (data.isEmpty())
                            View.VISIBLE else View.GONE
                    }
                }
            }

    /**
     * One grid row. A null video marks a header whose time is the event string. For a video, time
     * is the event string or the time taken from the file name. Taps flip selected, and leaving
     * select mode clears it.
     */
    class VideoWrapper(
            val video: File?,
            val time: String?,
            var selected: Boolean = false
    ) {

        companion object {
            fun newTime(time: String): VideoWrapper {
                return VideoWrapper(null, time)
            }

            fun newVideo(time: String, video: File): VideoWrapper {
                return VideoWrapper(video, time)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_local_video)

        initView()
    }

    /**
     * Read by each row's click handler to choose between selecting and playing. Only switchMode
     * changes it.
     */
    private var selectMode = false

    private fun initView() {
        setStatusBarDark()

        backIv.singleClick {
            finish()
        }
        actionTv.singleClick {
            switchMode()
        }
        deleteIv.singleClick {
            deleteSelectedItems()
        }

        initVideos()
    }

    private fun initVideos() {
        recyclerView.adapter = adapter
        val spanCount = 2
        val gridLayoutManager = GridLayoutManager(this, spanCount)
        // The span size is the view type itself: a header (2) fills both columns and a video (1)
        // takes one. This holds only while these constants match spanCount.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return adapter.getItemViewType(position)
            }
        }
        recyclerView.layoutManager = gridLayoutManager
        // The decoration gets the same adapter and span count, so it finds header rows and columns
        // the same way, with 16dp spacing.
        recyclerView.addItemDecoration(
                GridSpaceItemDecoration(
                        recyclerView.context,
                        spanCount,
                        recyclerView.context.dip(16),
                        adapter
                )
        )

        val allNormalVideos = LouieFileStore.loadAllNormalVideos()
        // Plain videos take their time from the file name, or "" if none is found, and get no
        // header row.
        val normalVideos = allNormalVideos.map { VideoWrapper.newVideo(
                (it.name.takeTimeFromFileName() ?: ""), it)
        }

        val events = LouieFileStore.loadAllEvents()
        val eventVideos = mutableListOf<VideoWrapper>()
        // Each event adds its header at index 0, then one row per file. Every row carries
        // event.event as its time, so plain videos come first and then the events in load order.
        events.forEach { event ->
            val list = event.files.map { VideoWrapper.newVideo(event.event, it) }
                    .toMutableList()
            list.add(0, VideoWrapper.newTime(event.event))
            eventVideos.addAll(list)
        }

        adapter.refreshAll((normalVideos + eventVideos).toMutableList())
    }

    /**
     * Turning the mode off clears every selected flag and rebinds all rows so the check marks go
     * away.
     */
    private fun switchMode() {
        selectMode = !selectMode
        if (selectMode) {
            actionTv.text = "取消"
            selectGroup.visibility = View.VISIBLE
        } else {
            actionTv.text = "选择"
            selectGroup.visibility = View.GONE
            adapter.data.forEach {
                it.selected = false
            }
            adapter.notifyDataSetChanged()
        }
    }

    private fun recountSelectedItems() {
        val selectedCount = adapter.data.count {
            it.selected
        }

        // With no selection the label prompts for a choice. Otherwise it shows the count, e.g. 3
        // selected rows gives "已选择3项".
        if (selectedCount == 0) {
            selectTv.text = "选择项目"
        } else {
            selectTv.text = "已选择${selectedCount}项"
        }
    }

    /**
     * Only rows that carry a file are removed, first from the list and then from disk. Header rows
     * stay, even ones with no videos left under them.
     */
    private fun deleteSelectedItems() {
        val selectedItems = adapter.data.filter { it.selected }
        val selectedVideoItems = selectedItems.filter { it.video != null }
        adapter.data.removeAll(selectedVideoItems)
        adapter.notifyDataSetChanged()
        selectedVideoItems.forEach {
            it.video!!.deleteRecursively()
        }
        // Called from select mode, this switches it off and clears any flags still set.
        switchMode()
    }
}
