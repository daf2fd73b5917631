package com.dorvatro.glance

import android.content.Context
import com.dorvatro.contract.WallClock
import com.dorvatro.contract.WidgetContract

// Today's real schedule as static rows, with the row of the prayer that is next marked.
class WidgetSample(
    val dayLabel: String,
    val location: String,
    val rows: List<Row>,
    val practice: WidgetContract.Practice? = null,
) {
    class Row(val name: String, val time: String, val next: Boolean)

    companion object {
        // the first prayer, sunrise, then the remaining prayers, at most this many rows
        private const val SLOTS = 6

        /** For the static view: today's rows with location and day label, or null
         *  when there is no schedule to show. */
        fun of(context: Context): WidgetSample? {
            val now = Now.current()
            val payload = GlancePayload.live(context, now) ?: return null
            val schedule = Schedule.of(payload, now) ?: return null
            val today = schedule.table
            // Sunrise goes after the first prayer. Five prayers plus sunrise make exactly SLOTS
            // rows, and any more are dropped.
            val full = (today.prayers.take(1) + listOfNotNull(today.sunrise) + today.prayers.drop(1))
                .take(SLOTS)
            if (full.isEmpty()) return null
            // A blank name falls back to the abbreviation; the result is still empty if both are
            // blank.
            val allNames = full.map { row ->
                    row.name.trim().ifEmpty { row.abbr.trim() }
                }
            // Rows are matched to the next prayer by key, not by position.
            val nextKey = schedule.next?.row?.key
            // Today's label, or the shown day's label when today's is blank.
            val dayLabel = today.label.trim().ifEmpty { schedule.shown.label.trim() }
            val location = payload.locationName.trim()
            val practice = payload.practice
            return WidgetSample(dayLabel, location, full.mapIndexed { index, row ->
                Row(
                    allNames[index],
                    WallClock.text(row.minutes, payload.clock),
                    row.key == nextKey
                )
            }, practice)
        }

        /** The published minutes since adhan, or 0 when nothing was published or it
         *  could not be read. */
        fun publishedSinceAdhan(context: Context): Int =
            try {
                GlancePayload.read(context)?.sinceAdhanMinutes ?: 0
            } catch (_: Exception) {
                0
            }
    }
}
