/*
 * Converts between epoch milliseconds and local "yyyy-MM-dd" keys or minutes of the day, using a
 * Calendar in the given zone. It also formats minutes for display. For minutes 0..1439, `epochMs`
 * reverses `dateKey` together with `minutesOf`.
 */
package com.dorvatro.contract

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** Local dates and minutes of the day, in the device's time zone unless one is given. */
object WallClock {
    /** The local date of [epochMs] as "yyyy-MM-dd", which sorts in date order as text. */
    fun dateKey(epochMs: Long, zone: TimeZone = TimeZone.getDefault()): String {
        // Calendar months count from 0, so 1 is added.
        val c = Calendar.getInstance(zone).apply { timeInMillis = epochMs }
        return String.format(Locale.ROOT, "%04d-%02d-%02d",
            c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
    }

    /** The local minute of the day of [epochMs], 0..1439. */
    fun minutesOf(epochMs: Long, zone: TimeZone = TimeZone.getDefault()): Int {
        val c = Calendar.getInstance(zone).apply { timeInMillis = epochMs }
        // Example: 13:05 gives 13 * 60 + 5 = 785.
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
    }

    /**
     * The instant at which the local clock of [dateKey] reads [minutes] (minutes of the day); 1440
     * or more falls on the following days. Null when the date cannot be read.
     */
    fun epochMs(dateKey: String, minutes: Int, zone: TimeZone = TimeZone.getDefault()): Long? {
        val parts = dateKey.split('-')
        if (parts.size != 3) return null
        // The `return null` inside the lambda leaves `epochMs` itself as soon as any part is not a
        // number.
        val (y, m, d) = parts.map { it.toIntOrNull() ?: return null }
        if (m !in 1..12 || d !in 1..31) return null
        val c = Calendar.getInstance(zone)
        // Clearing first leaves seconds and milliseconds at zero instead of the current time's.
        c.clear()
        // Set, not added, so a day the clocks change keeps its times. Lenient: minutes past the
        // day's end roll into the next day.
        c.set(y, m - 1, d + Math.floorDiv(minutes, 1440), 0, Math.floorMod(minutes, 1440), 0)
        return c.timeInMillis
    }

    /** [minutes] as the clock asks (12 or 24 hours, its period words and order); "–" for none. */
    fun text(minutes: Int?, clock: WidgetContract.Clock): String {
        if (minutes == null) return "–"
        // The value wraps into 0..1439, so 1500 reads as 60, and −30 reads as 1410.
        val m = Math.floorMod(minutes, 1440)
        val h = m / 60
        val mm = String.format(Locale.ROOT, "%02d", m % 60)
        if (!clock.hour12) return String.format(Locale.ROOT, "%02d:%s", h, mm)
        val period = if (h < 12) clock.am else clock.pm
        // Example: 0 shows as "12:00" with the AM word, and 780 as "1:00" with the PM word.
        val time = "${if (h % 12 == 0) 12 else h % 12}:$mm"
        return if (clock.periodFirst) "$period $time" else "$time $period"
    }
}
