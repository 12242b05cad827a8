// Stand-in for Aria's com.arialyy.aria.core.Aria: the entry point of downloads.
package com.arialyy.aria.core

import com.arialyy.aria.core.download.DownloadReceiver

object Aria {
    /** The downloads seen from [obj], whose @Download methods get the events while it is registered. */
    @JvmStatic
    fun download(obj: Any): DownloadReceiver = DownloadReceiver(obj)
}
