package com.dorvatro.contract

import java.util.TimeZone

/**
 * Keep the forward-scan, all `t > now` (never `>=`), and the tomorrow-Fajr
 * fallback.
 */
object WidgetInstants {
    data class Next(val epochMs: Long, val minutes: Int, val nextDay: Boolean)

    /**
     * The EARLIEST epoch `t > nowMs` among day D's minutes and the previous
     * day's past-midnight minutes (>= 1440); fall back to tomorrow's Fajr.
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
        // forward scan: gate t > now (STRICT >, past/present-excluding), track earliest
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
        // tomorrow-Fajr fallback (first prayer tomorrow)
        val fajrTomorrow = nextDayMinutes.minOrNull()?.let { m ->
            nextDayKey?.let { WallClock.epochMs(it, m, zone) }?.let { Next(it, m, nextDay = true) }
        } ?: dayMinutes.minOrNull()?.let { m ->
            WallClock.epochMs(dayKey, m + 1440, zone)?.let { Next(it, m, nextDay = true) }
        }
        /**
         * Gives null when even the fallback is not after now.
         */
        return fajrTomorrow?.takeIf { it.epochMs > nowMs }
    }
}
