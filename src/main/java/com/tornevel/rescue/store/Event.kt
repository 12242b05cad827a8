/*
 * Pairs an event name with the files stored under it.
 */
package com.tornevel.rescue.store

import java.io.File

data class Event(
    val event: String,
    val files: List<File>
)
