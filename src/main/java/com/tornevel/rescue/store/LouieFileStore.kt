/*
 * Indexes videos in the app's external movies storage: loose videos sit in a Movies folder, and
 * event videos sit in one subfolder per event under Events. The load functions turn folder
 * listings into Event values. The contains checks split a URL into a file name and an optional
 * event to pick the folder to search.
 */
package com.tornevel.rescue.store

import android.os.Environment

import com.tornevel.rescue.App
import com.tornevel.rescue.extension.takeEventFromUrl
import com.tornevel.rescue.extension.takeNameFromUrl

import java.io.File

object LouieFileStore {

    private val context = App.getInstance()

    val normalDirectory: File by lazy {
        val file = File(
            context.getExternalFilesDir(Environment.DIRECTORY_MOVIES),
            "Movies"
        )
        // Created on first access, so later listFiles calls have a folder to list.
        if (!file.exists()) {
            file.mkdirs()
        }
        file
    }

    val eventDirectory: File by lazy {
        File(
            context.getExternalFilesDir(Environment.DIRECTORY_MOVIES),
            "Events"
        )
    }

    fun loadAllEvents() : List<Event> {
        return eventDirectory.listFiles()?.map {
            // Each entry must be a directory, since a plain file makes listFiles return null and
            // the !! throw.
            Event(it.name, it.listFiles()!!.asList())
        } ?: emptyList()
    }

    fun loadEvent(event : String) : Event? {
        return eventDirectory.listFiles()
            ?.firstOrNull { it.name == event }
            ?.let { Event(it.name, it.listFiles()!!.asList()) }
    }

    fun loadAllNormalVideos() = normalDirectory.listFiles()!!.toList()

    fun containsFile(url : String) : Boolean {
        val name = url.takeNameFromUrl() ?: return false
        val event = url.takeEventFromUrl()
        // A URL with no event is looked up among the loose videos.
        return if (event == null) {
            normalDirectory.listFiles()!!.any { it.name == name }
        } else {
            containsFileOfEvent(name, event)
        }
    }

    fun containsFileOfEvent(name : String, event : String) : Boolean {
        val eventModel = loadEvent(event) ?: return false
        return eventModel.files.any {
            it.name == name
        }
    }

    fun containsEvent(event : String) : Boolean {
        // True only when the event folder exists and holds at least one file.
        return !loadEvent(event)?.files.isNullOrEmpty()
    }

}
