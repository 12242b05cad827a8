/*
 * Turns a dashcam file listing into display lists and paths. The ParseResult filters narrow all
 * files to videos by the ".MP4" suffix, then to those under an SOS path, then to one event.
 * mapToFileWrappers wraps them with a time taken from the file name, and addHeaders then dateLimit
 * group them by day. The String helpers map a remote path to a local file path or a card path.
 */
package com.tornevel.rescue.extension

import com.ntk.util.FileItem
import com.ntk.util.ParseResult
import com.tornevel.rescue.module.louie.video.remote.FileWrapper
import com.tornevel.rescue.store.LouieFileStore
import java.io.File

fun ParseResult.getAllFiles(): ArrayList<FileItem> {
    return this.fileItemList
}

fun ParseResult.getAllImages(): Sequence<FileItem> {
    // The suffix test is case-sensitive, so a name ending in ".mp4" counts as an image here.
    return getAllFiles().asSequence().filterNot { it.NAME.endsWith(".MP4") }
}

fun ParseResult.getAllVideos(): Sequence<FileItem> {
    return getAllFiles().asSequence().filter { it.NAME.endsWith(".MP4") }
}

fun ParseResult.getSosVideos(): Sequence<FileItem> {
    return getAllVideos().filter { it.FPATH.contains("SOS") }
}

fun ParseResult.getAllVideosOfEvent(event: String): Sequence<FileItem> {
    return getSosVideos().filter { it.illegalPath.takeEventFromUrl() == event }
}

fun Sequence<FileItem>?.mapToFileWrappers(): Sequence<FileWrapper> {

    // A null receiver yields an empty sequence, and a name with no underscore gives a null time.
    return this?.map { FileWrapper.newVideo(it.NAME.takeTimeFromFileName(), it) } ?: emptySequence()
}

/**
 * Sorts the wrappers newest first and inserts a time header before each new day.
 */
fun Sequence<FileWrapper>.addHeaders(): MutableList<FileWrapper> {
    val result = arrayListOf<FileWrapper>()
    // zipWithNext pairs this seed header with the newest item, and only the second of each pair is
    // added. So the seed itself never appears, and each item is compared with the one before it.
    result.add(FileWrapper.newTime(""))
    result.addAll(this.sortedBy { it.time }.toList().reversed())
    return result.asSequence().zipWithNext { a, b ->
        mutableListOf<FileWrapper>().apply {
            val currentDay = a.time?.takeLocalDateWithoutSeparator()?.toString()
            val nextDay = b.time?.takeLocalDateWithoutSeparator()?.toString()
            if (currentDay != nextDay) {
                // Newest first, two items of one day and then one of an earlier day give: header,
                // item, item, header, item. The first header appears only when the seed's day
                // differs from the newest item's.
                add(FileWrapper.newTime(b.time!!))
            }
            add(b)
        }
    }.flatten().toMutableList()
}

/**
 * Keeps at most four entries per day; entries without a file get the number of
 * other entries of the same day as their count.
 */
fun List<FileWrapper>.dateLimit(): List<FileWrapper> {
    // Dates are taken in order of first appearance, and each keeps the first four wrappers of that
    // date from the whole list, so the output is grouped by day.
    val result = this.asSequence()
            .map { it.time?.takeLocalDateStringWithoutSeparator() }
            .distinct()
            .map { date ->
                this.filter { it.time?.takeLocalDateStringWithoutSeparator() == date }.take(4)
            }
            .flatten().toMutableList()
    result
            .filter { it.file == null }
            .forEach {
                // Counts are taken from the full, unlimited list. A header followed by six videos
                // of one day keeps the header and three videos, and the header gets count 6.
                it.count = this.count { wrapper -> wrapper != it && wrapper.time?.takeLocalDateStringWithoutSeparator() == it.time?.takeLocalDateStringWithoutSeparator() }
            }
    return result
}


fun String.transformToLocalPath(): String? {
    val fileName = this.takeNameFromUrl()
    val event = this.takeEventFromUrl()
    // For example ".../SOS/7F/a.MP4" maps to eventDirectory/7/a.MP4, a path without SOS maps to
    // normalDirectory, and a name not ending in ".MP4" gives null.
    return if (fileName == null) null
    else
        if (event == null) File(LouieFileStore.normalDirectory, fileName).absolutePath
        else File(LouieFileStore.eventDirectory, "$event/$fileName").absolutePath

}

/**
 * Returns the path segment after "SOS", without a trailing "F" or "R".
 */
fun String.takeEventFromUrl(): String? {
    if (!this.contains("/")) return null
    if (!this.contains("SOS")) return null
    var event = this.split("/")[this.split("/").indexOf("SOS") + 1]
    if (event.endsWith("F")) event = event.substring(0, event.length - 1)
    else if (event.endsWith("R")) event = event.substring(0, event.length - 1)
    return event
}

fun String.takeNameFromUrl(): String? {
    if (!this.contains("/")) return null
    val name = this.split("/").last()
    // This check is case-sensitive, unlike isVideoUrl, which upper-cases first.
    return if (!name.endsWith(".MP4")) null else name
}

fun String.takeTimeFromFileName(): String? {
    if (!this.contains("_")) return null
    // Returns the text before the first underscore, so "A_B.MP4" gives "A".
    return this.split("_").first()
}

fun String.isVideoUrl(): Boolean {
    return this.toUpperCase().endsWith(".MP4")
}

fun String.transformToSdCardUrl(): String {
    // The dashcam address (setting rescue.dashcam) becomes "A:" and every "/" becomes "\", so the
    // result is a backslash path after "A:".
    return replace(System.getProperty("rescue.dashcam", "http://192.168.1.254").trimEnd('/'), "A:").replace("/", "\\")
}
