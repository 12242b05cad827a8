/*
 * Wraps one album entry, where a null file marks a date header. The factories set videoType to
 * null for headers, true for videos and false for images, with selected false and count 0.
 */
package com.tornevel.rescue.module.louie.video.remote

import com.ntk.util.FileItem

class FileWrapper(
    val file: FileItem?,
    val time: String?,
    //false is image, true is video
    val videoType: Boolean?,
    var selected: Boolean = false,
    var count: Int = 0
) {
    companion object {
        fun newTime(time: String?) = FileWrapper(null, time, null, false, 0)
        fun newVideo(time: String?, video: FileItem) = FileWrapper(video, time, true, false, 0)
        fun newImage(time: String?, image: FileItem) = FileWrapper(image, time, false, false, 0)
    }
}
