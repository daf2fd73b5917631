package com.dorvatro.glance

import com.dorvatro.contract.WidgetContract

/** Today and everything the card can speak about — one computation, consumed
 *  identically by the grid (markers) and the header (next). */
internal class Schedule(
    /** Today's day when the payload has it, otherwise the shown day. */
    val table: WidgetContract.Day,
    /** The day on screen — the following day once the resolved day has no
     *  upcoming events left. */
    val shown: WidgetContract.Day,
    /** The earliest upcoming event, or null when none can be computed. */
    val next: Event?,
) {
    companion object {
        /**
         * Returns null only when the payload has no days.
         */
        fun of(p: WidgetContract.Payload, now: Now): Schedule? {
            val days = p.days
            if (days.isEmpty()) return null

            // Resolve by the LOCAL date: today, else the first later day,
            // else the last day.
            val tIdx = days.indexOfFirst { it.dateKey == now.dateKey }
            val minutes = now.minutes
            val t: Int
            // Events after this minute count as upcoming; a later day has not
            // started yet, so all of its events do.
            val threshold: Int
            if (tIdx >= 0) {
                t = tIdx
                threshold = minutes
            } else {
                // String comparison, so later dateKeys must also sort later as text.
                val firstAfter = days.indexOfFirst { it.dateKey > now.dateKey }
                if (firstAfter >= 0) {
                    t = firstAfter
                    // -1 makes every event of this future day upcoming, including one at minute 0.
                    threshold = -1
                } else {
                    // Every day lies before today: the last day is reused with the current minute.
                    t = days.lastIndex
                    threshold = minutes
                }
            }
            val cur = days[t]

            val todayEvents = eventsOf(cur, 0)
            val upcoming = todayEvents.filter { it.at > threshold }

            // Yesterday's events that still lie ahead, shifted a day back;
            // only taken from a non-estimated day.
            val prev = days.getOrNull(t - 1).takeIf { t > 0 && cur.dateKey == now.dateKey }
            val earlierTonight = if (prev?.estimated == false)
                // Only rows running past midnight survive: m=1470 becomes 30, upcoming while
                // now.minutes < 30.
                eventsOf(prev, -1440).filter { it.at > threshold }
            else emptyList()

            val next: Event? = if (days.getOrNull(t + 1)?.estimated == true) {
                // An estimated following day only supplies its Fajr, and only
                // when nothing earlier is left.
                earliest(earlierTonight + upcoming)
                    ?: earliest(eventsOf(days[t + 1], 1440).filter { it.row.key == "Fajr" })
            } else {
                // Shifted +1440, so Fajr at 300 becomes 1740 and sorts after every event of today.
                val tomorrow = days.getOrNull(t + 1)?.let { eventsOf(it, 1440) } ?: emptyList()
                earliest(earlierTonight + upcoming + tomorrow)
            }

            // With nothing upcoming today, the card moves to the next day when one exists.
            val shown = if (upcoming.isNotEmpty() || t + 1 >= days.size) cur else days[t + 1]
            val table = if (cur.dateKey == now.dateKey) cur else shown
            return Schedule(table, shown, next)
        }

        /** The day's timed rows as events, shifted by [offset] minutes. */
        fun eventsOf(day: WidgetContract.Day, offset: Int): List<Event> =
            (day.prayers + listOfNotNull(day.sunrise) + day.extras).mapNotNull { row ->
                val m = row.minutes ?: return@mapNotNull null
                // Rows without minutes are dropped; at = offset + minutes.
                Event(row, day, m, offset + m)
            }

        /**
         * Strict < keeps the first of equal times.
         */
        fun earliest(events: List<Event>): Event? =
            events.fold<Event, Event?>(null) { best, e -> if (best == null || e.at < best.at) e else best }
    }
}
