/*
 * Holds state shared across screens: the parsed file listing, lists derived from it, and the
 * screen class and extras kept by BaseLouieActivity.
 */
package com.tornevel.rescue.module.louie

import android.app.Activity
import android.os.Bundle
import com.ntk.util.ParseResult
import com.tornevel.rescue.extension.takeEventFromUrl
import com.tornevel.rescue.module.louie.video.remote.FileWrapper
import timber.log.Timber

object Louie {
    const val LIMIT_OF_FILE_COUNT_OF_ONE_DAY = 3

    var filesResult: ParseResult? = null

    var events: List<FileWrapper>? = null

    var photos: List<FileWrapper>? = null

    var videos: List<FileWrapper>? = null

    var target : Class<out Activity>? = null

    var data : Bundle? = null

    fun notifyFileDeleted(url : String){
        Timber.i("test!!! notify delete url=$url")
        // An event URL removes every item of that event, and any other URL removes only the exact
        // path.
        url.takeEventFromUrl().let { event ->
            if (event == null) {
                filesResult?.fileItemList?.removeAll { it.illegalPath == url }
            } else {
                filesResult?.fileItemList?.removeAll { it.illegalPath.takeEventFromUrl() == event }
            }
            // Clears the derived lists so none of them still holds the deleted file.
            events = null
            videos = null
            photos = null
        }
        Timber.i("test!!! notify delete url=$url"+" finish")
    }
}
