/*
 * Renders the Hijri card from the stored payload. `todayOf` finds the Hijri date for today's key:
 * it takes an exact day entry, or moves the payload's single date forward by whole days. `Content`
 * then shows that day and month, the year, and when the next month begins.
 */
package com.dorvatro.glance

import androidx.compose.runtime.Composable
import androidx.glance.LocalContext
import com.dorvatro.R
import com.dorvatro.contract.WallClock
import com.dorvatro.contract.WidgetContract

/** The Hijri card: today's Hijri date and the days until the next month begins. */
internal class HijriGlanceWidget : MihrabGlanceWidget("hijri") {
    @Composable
    override fun Content() {
        val context = LocalContext.current
        val res = words(context)
        val colors = colorsFor(context)
        val payload = GlancePayload.read(context)
        // With no payload, or no Hijri date for today, the placeholder is drawn.
        val today = payload?.let { todayOf(it, Now.current().dateKey) } ?: return OpenAppPlaceholder(colors, res)
        CardFrame(colors) {
            Line(res.getString(R.string.widget_hijri_title), Palette.MUTED, 10f)
            Line(res.getString(R.string.widget_hijri_day_month, today.day, today.monthName), colors.accent, 20f, bold = true)
            Line(today.year.toString(), Palette.TEXT, 12f)
            // The next-month line appears only when a name for that month is known.
            if (today.nextMonthName.isNotEmpty()) {
                val days = today.nextMonthInDays
                val begins = when {
                    // Zero or fewer days reads as "today".
                    days <= 0 -> res.getString(R.string.widget_hijri_begins_today)
                    days == 1 -> res.getString(R.string.widget_hijri_begins_tomorrow)
                    else -> res.getString(R.string.widget_hijri_in_days, days)
                }
                Line(res.getString(R.string.widget_hijri_next, today.nextMonthName) + " " + begins, Palette.MUTED, 11f, maxLines = 2)
            }
        }
    }

    companion object {
        /**
         * The Hijri date of [dateKey]: its own entry of the payload's days, else the payload's
         * `hijri` with the days until the next month counted down from its date. Null when neither
         * is known, or the payload's date is later than [dateKey].
         */
        fun todayOf(payload: WidgetContract.Payload, dateKey: String): WidgetContract.Hijri? {
            // An exact day entry always wins.
            payload.hijriDays.firstOrNull { it.dateKey == dateKey }?.let { return it }
            val h = payload.hijri ?: return null
            // A date with no key is used as it stands.
            if (h.dateKey.isEmpty() || h.dateKey == dateKey) return h
            // Both days are read at noon, so a day of 23 or 25 hours still rounds to one: 23 / 24
            // ≈ 0.96 → 1.
            val from = WallClock.epochMs(h.dateKey, 720) ?: return null
            val to = WallClock.epochMs(dateKey, 720) ?: return null
            val passed = Math.round((to - from) / 86_400_000.0).toInt()
            // A stored date later than the requested one is not projected backwards.
            if (passed < 0) return null
            // Once the next month has begun, the stored day and month are no longer today's.
            if (passed >= h.nextMonthInDays && h.nextMonthName.isNotEmpty()) return null
            // Example: day 10 with 5 days to the next month, 2 days on, gives day 12 with 3 days
            // left.
            return h.copy(day = h.day + passed, nextMonthInDays = h.nextMonthInDays - passed)
        }
    }
}
