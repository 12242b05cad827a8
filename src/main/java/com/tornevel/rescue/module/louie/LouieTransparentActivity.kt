/*
 * A see-through screen, started with an event string, shows a loading indicator and then, when
 * hideMist runs, works on a background coroutine. It puts the kit into mode 2 and fills the shared
 * Louie.filesResult cache if it is still empty. It then opens RemoteVideoPlayActivity for the
 * event, or posts a not-found toast, and closes itself.
 */
package com.tornevel.rescue.module.louie

import android.content.Context
import android.os.Bundle
import com.ntk.nvtkit.NVTKitModel
import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.launchIO
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.module.louie.video.remote.RemoteVideoPlayActivity
import org.jetbrains.anko.internals.AnkoInternals

class LouieTransparentActivity : BaseLouieActivity() {
    companion object {
        private const val KEY_EVENT = "event"

        /**
         * The event travels as an intent extra under KEY_EVENT and is read back by the lazy event
         * property.
         */
        fun startForEvent(context: Context, event: String) = AnkoInternals.internalStartActivity(context, LouieTransparentActivity::class.java, arrayOf(KEY_EVENT to event))
    }

    /**
     * This is null when the activity was started without the extra, which leads to the not-found
     * toast.
     */
    private val event by lazy { intent.getStringExtra(KEY_EVENT) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.TransparentTheme)
        setContentView(R.layout.activity_louie_transparent)

        showLoading()
    }

    // The files are listed only once the gate has found the card; otherwise it opens the guide.
    override fun hideMist() {
        prepareFilesResult()
    }

    // 切换到回放模式，然后列出文件
    private fun prepareFilesResult() = launchIO {
        NVTKitModel.changeMode(2)
        // The elvis keeps an earlier list, so getFileList runs only while the cache is null. A
        // null result leaves it null for the next attempt.
        Louie.filesResult = Louie.filesResult ?: NVTKitModel.getFileList()


        when {
            event == null -> notifyFileNotFound()
            // This branch is reached only when the first one did not match, so event is not null
            // here.
            Louie.filesResult != null -> RemoteVideoPlayActivity.startForEvent(this@LouieTransparentActivity, event!!)
            else -> notifyFileNotFound()
        }

        // This screen closes after either outcome rather than staying on the back stack.
        finish()
    }


    /**
     * The toast is posted through launchUI because prepareFilesResult runs on an IO coroutine.
     */
    private fun notifyFileNotFound() = launchUI {
        App.toast("没有找到相关视频")
    }
}
