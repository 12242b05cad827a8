// Stand-in for Aria's com.arialyy.aria.core.task.DownloadTask: one event's view of a download.
package com.arialyy.aria.core.task

class DownloadTask(val url: String, val filePath: String, val percent: Int)
