/*
 * Renders the reading card from the last stored glance payload, and never writes anything back.
 * When the payload has no reading section, Content emits the open-app placeholder and stops.
 * Before any reading has started, it shows a start prompt whose note depends on whether the text
 * is downloaded. Otherwise it shows the position, the page and juz, the pages read, a line joining
 * bookmarks and last-read day, and the khatmah's day and today's portion when a khatmah exists.
 * All strings come from words(context) and all colours from colorsFor(context), both fetched
 * afresh on each composition.
 */
package com.dorvatro.glance

import androidx.compose.runtime.Composable
import androidx.glance.LocalContext
import com.dorvatro.R
import com.dorvatro.contract.WallClock
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** The reading card: where the reader left off, the progress and the khatmah's day; a tap opens the app. */
internal class ReadingGlanceWidget : MihrabGlanceWidget("reading") {
    @Composable
    override fun Content() {
        val context = LocalContext.current
        val res = words(context)
        val colors = colorsFor(context)
        // The elvis return emits the placeholder and ends Content, so nothing below runs without a
        // reading section.
        val reading = GlancePayload.read(context)?.reading ?: return OpenAppPlaceholder(colors, res)
        CardFrame(colors) {
            if (!reading.started) {
                Line(res.getString(R.string.widget_reading_start_title), Palette.TEXT, 14f, bold = true)
                // The note alone changes with the download state; the title is the same either
                // way.
                val note = if (reading.downloaded) R.string.widget_reading_start_note else R.string.widget_reading_start_note_undownloaded
                Line(res.getString(note), Palette.MUTED, 11f, maxLines = 3)
                // This returns from the CardFrame lambda only, so the card stays framed and shows
                // just these two lines.
                return@CardFrame
            }
            Line(res.getString(R.string.widget_reading_continue), Palette.MUTED, 10f)
            Line(res.getString(R.string.widget_reading_position, reading.surahName, reading.surah, reading.ayah), Palette.TEXT, 15f, bold = true)
            Line(res.getString(R.string.widget_reading_page_surah, reading.page, reading.juz), Palette.MUTED, 11f)
            Line(res.getString(R.string.widget_reading_progress, reading.pagesRead, reading.totalPages), colors.accent, 11f, bold = true)
            // A count of zero or less takes the plain no-bookmarks string, so the plural is only
            // asked for positive counts.
            val bookmarks = if (reading.bookmarks > 0) res.getQuantityString(R.plurals.widget_reading_bookmarks, reading.bookmarks, reading.bookmarks)
            else res.getString(R.string.widget_reading_no_bookmarks)
            // A null lastReadAt makes this null, and listOfNotNull below then leaves the bookmark
            // text alone on its line.
            val last = reading.lastReadAt?.let { at ->
                // Local dates, not 24-hour spans: read at 23:00, it was yesterday by 08:00.
                val days = ChronoUnit.DAYS.between(
                    LocalDate.parse(WallClock.dateKey(at)), LocalDate.parse(WallClock.dateKey(System.currentTimeMillis())),
                ).toInt()
                res.getString(R.string.widget_reading_last_read_prefix) + " " + when {
                    // A zero or negative difference, as when the stored time lies after the device
                    // clock, still reads as today.
                    days <= 0 -> res.getString(R.string.widget_reading_today)
                    days == 1 -> res.getString(R.string.widget_reading_yesterday)
                    else -> res.getQuantityString(R.plurals.widget_reading_days_ago, days, days)
                }
            }
            // Both parts are joined with a middle dot, for example the bookmark plural for 3, then
            // the prefix followed by yesterday's word.
            Line(listOfNotNull(bookmarks, last).joinToString(" · "), Palette.MUTED, 10f)
            reading.khatmah?.let { k ->
                Line(res.getString(R.string.widget_reading_khatmah_day, k.day, k.targetDays), Palette.TEXT, 11f)
                // Being behind wins over days left; a behindBy of 0 or less shows the daysLeft
                // plural instead.
                val behind = if (k.behindBy > 0) res.getQuantityString(R.plurals.widget_reading_behind, k.behindBy, k.behindBy)
                else res.getQuantityString(R.plurals.widget_reading_left, k.daysLeft, k.daysLeft)
                Line(res.getString(R.string.widget_reading_today_portion, k.doneToday, k.pagesToday) + " · " + behind, Palette.MUTED, 10f)
            }
        }
    }
}
