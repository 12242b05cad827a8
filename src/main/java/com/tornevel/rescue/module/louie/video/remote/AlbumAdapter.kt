/*
 * Shows a list of FileWrapper entries in a RecyclerView as date header rows and file rows, and
 * adds a selection mode. Entries whose file is null are drawn as headers with their date; the
 * other entries show time, size in MB, a thumbnail and a check mark. In selection mode a tap
 * toggles the row's selected flag and calls selectionChangeListener; otherwise the tap goes to
 * itemClickListener. Reloading through refreshAll leaves selection mode, and refreshAllWithLimit
 * first sets whether headers show a count link to the single-day screen.
 */
package com.tornevel.rescue.module.louie.video.remote

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.tornevel.rescue.R
import com.tornevel.rescue.base.RecyclerAdapter
import com.tornevel.rescue.extension.loadUrl
import com.tornevel.rescue.extension.singleClick
import com.tornevel.rescue.extension.takeLocalDateWithoutSeparator

class AlbumAdapter(val context: Context) : RecyclerAdapter<FileWrapper>() {

    /**
     * Set only by refreshAllWithLimit before it reloads; when true, each header shows a tappable
     * count that opens the single-day list for that header's time.
     */
    private var fileLimitOfOneDay = false

    var selectMode = false

    var selectionChangeListener: () -> Unit = {}

    var itemClickListener: (FileWrapper) -> Unit = {}

    override fun getItemViewType(position: Int): Int {
        // A null file marks a date header, as built by FileWrapper.newTime; any entry with a file
        // is a body row.
        return if (getItem(position).file == null) HEADER else BODY
    }

    override fun createView(parent: ViewGroup, viewType: Int): View {
        return when (viewType) {
            BODY -> LayoutInflater.from(context).inflate(R.layout.item_remote_video, parent, false)
            else -> LayoutInflater.from(context).inflate(R.layout.item_remote_video_header, parent, false)
        }
    }

    override fun View.bindView(data: FileWrapper, position: Int) {
        when (getItemViewType(position)) {
            BODY -> {
                findViewById<TextView>(R.id.startTimeTv).text = data.time
                // Size is shown in megabytes with two decimals, e.g. 5242880 gives 5242880 / 1024
                // / 1024 = "5.00MB"; a missing file or size clears the text so a recycled view
                // shows no stale value.
                val size = data.file?.SIZE
                if (data.file != null && size != null) {
                    findViewById<TextView>(R.id.fileSizeTv).text =
                        String.format(
                            "%.2fMB",
                            size.toLong() / 1024f / 1024f
                        )
                } else {
                    findViewById<TextView>(R.id.fileSizeTv).text = ""
                }
                // The check icon follows the entry's selected flag, so redrawing a row is enough
                // to show a toggle.
                findViewById<ImageView>(R.id.checkIv).visibility =
                    if (data.selected) VISIBLE else GONE

                findViewById<ImageView>(R.id.videoThumbIv)
                    .loadUrl("${data.file?.illegalPath}?custom=1&cmd=4001")
                // In selection mode a tap flips the flag, redraws only this row and notifies the
                // listener; outside it the entry is handed to itemClickListener.
                singleClick {
                    if (selectMode) {
                        data.selected = !data.selected
                        notifyItemChanged(position)
                        selectionChangeListener()
                    } else {
                        itemClickListener(data)
                    }
                }
            }
            else -> {
                findViewById<TextView>(R.id.dateTv).text =
                    data.time?.takeLocalDateWithoutSeparator()?.toString()

                // The count link is hidden unless the list was loaded with the limit on.
                if (!fileLimitOfOneDay) {
                    findViewById<TextView>(R.id.countTv).visibility = GONE
                } else {
                    findViewById<TextView>(R.id.countTv).visibility = VISIBLE
                    findViewById<TextView>(R.id.countTv).text = "全部显示(${data.count})"
                    findViewById<TextView>(R.id.countTv).singleClick {
                        // A null time is passed on as an empty string.
                        RemoteVideosOfSingleDayActivity.start(this@bindView.context, data.time ?: "")
                    }
                }
            }
        }
    }

    override fun refreshAll(data: MutableList<FileWrapper>) {
        super.refreshAll(data)
        // Any reload goes through switchMode while selecting, which leaves selection mode and
        // clears every selected flag.
        if (selectMode) switchMode()
    }

    fun refreshAllWithLimit(data: MutableList<FileWrapper>, limit: Boolean) {
        fileLimitOfOneDay = limit
        refreshAll(data)
    }

    /**
     * Turning the mode on changes nothing visible; turning it off clears all selections and
     * redraws the whole list.
     */
    fun switchMode() {
        selectMode = !selectMode
        if (!selectMode) {
            data.forEach { it.selected = false }
            notifyDataSetChanged()
        }
    }

    /**
     * Unlike switchMode, this always ends outside selection mode and clears selections even if the
     * mode was already off.
     */
    fun resetMode() {
        selectMode = false
        data.forEach { it.selected = false }
        notifyDataSetChanged()
    }

    companion object {
        private const val BODY = 1
        private const val HEADER = 2
    }
}
