package com.dorvatro.glance

import com.dorvatro.contract.WallClock
import com.dorvatro.contract.WidgetContract

/**
 * A single prayer line on a card, tied to the day it belongs to.
 */
class Event(
    val row: WidgetContract.Row,
    val day: WidgetContract.Day,
    val minutes: Int,
    val at: Int,
) {
    /**
     * Real date + time of this instant, or null when it cannot be resolved.
     */
    fun epochMs(): Long? = WallClock.epochMs(day.dateKey, minutes)

    /** The prayer's name, falling back to its abbreviation, then its key. */
    fun label(): String = row.name.trim().ifEmpty { row.abbr.trim() }.ifEmpty { row.key }
}
