package com.dorvatro.glance

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot

/**
 * A version counter that composed cards read, so bumping it makes them redraw.
 *
 * Widgets that are not composed are redrawn through [GlanceWidgets].
 */
object GlanceRefresh {
    private val version: MutableState<Int> = mutableStateOf(0)

    fun observe(): Int = version.value

    fun bump() {
        // Writing inside a mutable snapshot applies the change at once, so composed readers
        // redraw.
        Snapshot.withMutableSnapshot {
            version.value += 1
        }
    }
}
