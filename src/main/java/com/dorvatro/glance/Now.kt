package com.dorvatro.glance

import com.dorvatro.contract.WallClock

/** One clock sample: epoch instant and LOCAL day/minutes derived from that
 *  same instant. */
internal data class Now(val epochMs: Long, val dateKey: String, val minutes: Int) {
    companion object {
        /** Samples the wall clock now. */
        fun current(): Now {
            // One sample feeds all three fields, so the date and minutes cannot straddle midnight
            // between two reads.
            val ms = System.currentTimeMillis()
            return Now(ms, WallClock.dateKey(ms), WallClock.minutesOf(ms))
        }
    }
}
