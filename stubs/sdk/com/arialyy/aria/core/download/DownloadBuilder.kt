// Stand-in for Aria's HTTP download builder (what load(url) returns): create() fetches the url
// with HttpURLConnection on a worker thread into the file path given, reporting the percent done.
package com.arialyy.aria.core.download

import com.arialyy.annotations.Download
import com.arialyy.aria.core.task.DownloadTask
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/**
 * create() needs setFilePath first and then runs each download on its own daemon thread, reporting
 * through DownloadReceiver.dispatch. An onTaskRunning event goes out only when the whole percent
 * changes, so none go out while the length is unknown. A failed transfer, including a short body,
 * deletes the file and reports onTaskFail.
 */
class DownloadBuilder internal constructor(private val url: String) {
    private var filePath: String? = null
    private var ignoreOccupy = false

    fun setFilePath(path: String) = apply { filePath = path }

    /** Overwrites a file already at the path instead of failing. */
    fun ignoreFilePathOccupy() = apply { ignoreOccupy = true }

    /** Starts the download and returns its task id. */
    fun create(): Long {
        val path = checkNotNull(filePath) { "setFilePath was not called" }
        val id = nextId.incrementAndGet()
        thread(name = "download-$id", isDaemon = true) { download(path) }
        return id
    }

    private fun download(path: String) {
        val file = File(path)
        if (file.exists() && !ignoreOccupy) {
            DownloadReceiver.dispatch(Download.onTaskFail::class.java, DownloadTask(url, path, 0))
            return
        }
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            try {
                if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode} for $url")
                val total = connection.contentLengthLong
                file.parentFile?.mkdirs()
                var done = 0L
                var percent = 0
                connection.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            done += read
                            val now = if (total > 0) (done * 100 / total).toInt() else 0
                            if (now != percent) {
                                percent = now
                                DownloadReceiver.dispatch(Download.onTaskRunning::class.java, DownloadTask(url, path, now))
                            }
                        }
                    }
                }
                if (total > 0 && done != total) throw IOException("got $done of $total bytes from $url")
            } finally {
                connection.disconnect()
            }
            DownloadReceiver.dispatch(Download.onTaskComplete::class.java, DownloadTask(url, path, 100))
        } catch (e: Exception) {
            file.delete()
            DownloadReceiver.dispatch(Download.onTaskFail::class.java, DownloadTask(url, path, 0))
        }
    }

    private companion object {
        val nextId = AtomicLong()
    }
}
