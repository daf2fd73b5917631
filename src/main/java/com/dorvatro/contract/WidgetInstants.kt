package com.dorvatro.contract

import java.util.TimeZone

/**
 * The next prayer instant: a forward scan for the earliest time strictly after now, with
 * tomorrow's Fajr as the fallback.
 */
object WidgetInstants {
    data class Next(val epochMs: Long, val minutes: Int, val nextDay: Boolean)

    /**
     * The earliest epoch `t > nowMs` among the day's minutes and the previous
     * day's past-midnight minutes (>= 1440); else tomorrow's Fajr.
     */
    fun next(
        nowMs: Long,
        dayKey: String,
        dayMinutes: Collection<Int>,
        nextDayKey: String?,
        nextDayMinutes: Collection<Int>,
        zone: TimeZone = TimeZone.getDefault(),
        prevDayKey: String? = null,
        prevDayMinutes: Collection<Int> = emptyList(),
    ): Next? {
        // The earliest of the day's times that lies strictly after now.
        var best: Next? = null
        for (m in dayMinutes) {
            val t = WallClock.epochMs(dayKey, m, zone) ?: continue
            // With strict >, a time equal to now counts as passed. On a tie, the first one found
            // stays.
            if (t > nowMs && (best == null || t < best.epochMs)) {
                best = Next(t, m, nextDay = false)
            }
        }
        // previous day's entries that spill past midnight into today
        if (prevDayKey != null) {
            for (m in prevDayMinutes) {
                // Only minutes at or past 1440 fall on today.
                if (m < 1440) continue
                val t = WallClock.epochMs(prevDayKey, m, zone) ?: continue
                if (t > nowMs && (best == null || t < best.epochMs)) {
                    // Minutes are stored as today's clock time, so yesterday's 1500 becomes 60
                    // (01:00).
                    best = Next(t, m - 1440, nextDay = false)
                }
            }
        }
        if (best != null) return best
        // Else tomorrow's first prayer.
        val fajrTomorrow = nextDayMinutes.minOrNull()?.let { m ->
            nextDayKey?.let { WallClock.epochMs(it, m, zone) }?.let { Next(it, m, nextDay = true) }
        } ?: dayMinutes.minOrNull()?.let { m ->
            WallClock.epochMs(dayKey, m + 1440, zone)?.let { Next(it, m, nextDay = true) }
        }
        // Null when even the fallback is not after now.
        return fajrTomorrow?.takeIf { it.epochMs > nowMs }
    }
}
