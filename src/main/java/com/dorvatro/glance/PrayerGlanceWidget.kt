/*
 * Draws the prayer-times card in one of three layouts, chosen by `entry`. `Content` reads the
 * day's rows from WidgetSample, and the next event from the live payload through Schedule. It
 * reads sizes and toggles from the display settings. The small layout shows the next prayer with
 * its time and countdown. Strip and tall pick a variant from the height and show either one line
 * or `Table`, then an optional countdown row. Tall adds `PracticeFoot`, which draws the practice
 * grid as a cached bitmap.
 */
package com.dorvatro.glance

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import com.dorvatro.PracticeGridBitmap
import com.dorvatro.PrayerWidgetDisplay
import com.dorvatro.R
import com.dorvatro.WidgetPreviewCard
import com.dorvatro.cardfit.CardInk
import com.dorvatro.cardfit.graphBoxDp
import com.dorvatro.cardfit.graphRoom
import com.dorvatro.cardfit.stripVariant
import com.dorvatro.contract.WallClock

/** The prayer-times card: the strip, the tall card with the practice grid, or the small next-prayer card. */
internal class PrayerGlanceWidget(private val entry: Entry) : MihrabGlanceWidget("prayer") {

    enum class Entry { STRIP, TALL, SMALL }

    @Composable
    override fun Content() {
        val context = LocalContext.current
        val res = words(context)
        val colors = colorsFor(context)
        // With no sample, the placeholder is drawn.
        val sample = WidgetSample.of(context) ?: return OpenAppPlaceholder(colors, res)
        val size = LocalSize.current
        // One clock sample for both, so the live check and the schedule cannot straddle midnight.
        val now = Now.current()
        val live = GlancePayload.live(context, now)
        // The event the countdown counts to, an extra row included: its name and time head the small card.
        val next = live?.let { Schedule.of(it, now)?.next }
        // Null when there is no live payload or no next event.
        val nextTime = next?.let { WallClock.text(it.minutes, live.clock) }
        // Forces full alpha, so contrast is measured against the card colour as if it were opaque.
        // Example: 0x80112233 becomes 0xFF112233.
        val card = colors.background or 0xFF000000.toInt()
        // The accent marks the next prayer as text where it reads on the card, else as a filled pill.
        val accentReads = CardInk.contrast(colors.accent, card) >= CardInk.ACCENT_TEXT_MIN
        val display = PrayerWidgetDisplay.read(context)
        CardFrame(colors) {
            Header(sample, display.showLocation, context)
            when (entry) {
                Entry.SMALL -> {
                    Line(next?.label().orEmpty(), Palette.MUTED, 12f)
                    Line(nextTime.orEmpty(), if (accentReads) colors.accent else Palette.TEXT, 26f * display.timeScale, bold = true)
                    // The countdown is drawn only when the next event has a known instant.
                    if (display.showCountdown && next != null) next.epochMs()?.let { Countdown(context, it, Palette.MUTED, 12f) }
                }
                Entry.STRIP, Entry.TALL -> {
                    // The roomy need grows with the time scale. Example: a scale of 1.5 gives 60 +
                    // 21 = 81 dp.
                    val variant = stripVariant(
                        heightDp = size.height.value.toInt(),
                        roomyNeedDp = (60 + 14 * display.timeScale).toInt(),
                        tightNeedDp = 52,
                        roomyFloorDp = 72,
                        tightFloorDp = 48,
                        bareBudgetDp = 36,
                    )
                    // One line, with null parts dropped and the rest joined by two spaces.
                    if (variant.oneRow || !display.showTable) {
                        Line(listOfNotNull(next?.label(), nextTime).joinToString("  "), Palette.TEXT, 18f * display.timeScale, bold = true)
                    } else {
                        // Names are dropped in the tight variant.
                        Table(sample, showNames = !variant.tight, accentReads, colors.accent, display.timeScale)
                    }
                    // The one-row variant never gets a countdown row.
                    if (display.showCountdown && next != null && !variant.oneRow) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Line(res.getString(R.string.widget_next_label) + " " + next.label() + " " +
                                res.getString(R.string.widget_in_label) + " ", Palette.MUTED, 11f)
                            next.epochMs()?.let { Countdown(context, it, Palette.MUTED, 11f) }
                        }
                    }
                    // The foot gets whatever height the variant's budget leaves.
                    if (entry == Entry.TALL) PracticeFoot(sample, size.height.value.toInt() - variant.budgetDp, size.width.value, colors.accent)
                }
            }
        }
    }

    @Composable
    private fun Header(sample: WidgetSample, showLocation: Boolean, context: Context) {
        Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Empty parts are dropped, and the location is used only when it is turned on.
            val top = listOfNotNull(sample.dayLabel.takeIf { it.isNotEmpty() }, sample.location.takeIf { showLocation && it.isNotEmpty() })
            Line(top.joinToString(" · "), Palette.MUTED, 10f, modifier = GlanceModifier.defaultWeight())
            // The refresh glyph runs PrayerRefresh.
            Line("↻", Palette.REFRESH, 14f, bold = true, modifier = GlanceModifier.clickable(actionRunCallback<PrayerRefresh>()))
        }
    }

    /** The day's rows side by side, the next one marked; in a right-to-left language read from the right. */
    @Composable
    private fun Table(sample: WidgetSample, showNames: Boolean, accentReads: Boolean, accent: Int, scale: Float) {
        val context = LocalContext.current
        // Capped as the settings preview caps them, so that the longest time (12:30 pm) fits its cell whole.
        val innerPx = ((LocalSize.current.width.value - 24) * context.resources.displayMetrics.density).toInt()
        val timeSp = minOf(15f * scale, WidgetPreviewCard.timeCapSp(context, innerPx, sample.rows.size, sample.rows.maxOf { it.time.length }))
        // The cells are collected first, so they can be emitted in either order.
        val cells = RowCells()
        for (row in sample.rows) cells.cell {
            // The filled pill is used only when the accent cannot be read as text.
            val mark = row.next && !accentReads
            Column(
                (if (mark) GlanceModifier.background(DayNight.provider(accent)).cornerRadius(8.dp) else GlanceModifier)
                    .defaultWeight().padding(vertical = 2.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // On the pill, the time takes the ink that sits on the accent. Otherwise the next
                // row is in the accent and the rest use the text colour.
                val ink = when { mark -> Palette.on(accent); row.next -> accent; else -> Palette.TEXT }
                if (showNames) Line(row.name, if (row.next) ink else Palette.MUTED, 9f, bold = true)
                Line(row.time, ink, timeSp, bold = true)
            }
        }
        // Mirrored directions emit the cells in reverse, so the first row ends up on the right.
        val direction = WidgetDirection.of(context)
        Row(GlanceModifier.fillMaxWidth().padding(vertical = 4.dp)) {
            (if (direction.mirrored) cells.cells.asReversed() else cells.cells).forEach { it() }
        }
    }

    /** The tall card's foot: a rule, then the practice grid when the room left holds one. */
    @Composable
    private fun PracticeFoot(sample: WidgetSample, roomDp: Int, widthDp: Float, accent: Int) {
        val practice = sample.practice ?: return
        // Decides from the room left whether a grid fits at all and whether the compact chrome is
        // needed.
        val room = graphRoom(roomDp, fullChromeDp = 16, compactChromeDp = 6, minBoxDp = 24)
        if (!room.graph) return
        // The rule is drawn only when the grid will follow it.
        Spacer(GlanceModifier.fillMaxWidth().height(1.dp).background(DayNight.provider(Palette.RULE)))
        val boxDp = graphBoxDp(roomDp, room, capDp = 96)
        val density = LocalContext.current.resources.displayMetrics.density
        // The grid is laid out for at least 7 days.
        val g = PracticeGridBitmap.layoutFor((widthDp - 24).toInt(), boxDp, density, practice.days.size.coerceAtLeast(7))
        // The key holds everything the bitmap depends on, so an unchanged card reuses its bitmap
        // and any change draws a new one.
        val key = "tall:${practice.days.hashCode()}:${practice.since}:${g.rows}x${g.columns}:${g.cellWPx}:$accent"
        val bitmap = GridCache.get(key) { practiceGrid(practice, g.rows, g.columns, g.cellWPx, g.cellHPx, g.gapPx, accent) }
        // Compact chrome leaves out the gap above the grid.
        if (!room.compact) Spacer(GlanceModifier.height(4.dp))
        Box(GlanceModifier.fillMaxWidth()) {
            // The pixel size is divided by density, so the bitmap is drawn at one pixel per device
            // pixel.
            Image(ImageProvider(bitmap), null, GlanceModifier.width((bitmap.width / density).dp).height((bitmap.height / density).dp))
        }
    }
}
