/*
 * Draws the prayer log card and handles its taps. `Content` takes today's prayers from the live
 * payload and overlays the taps still waiting in WidgetLogQueue. It sizes its parts with
 * `fitLogCard` to the card's height and draws one chip per prayer. A tap runs `LogTap`, which
 * appends to the queue, posts the change and asks for a redraw. That redraw then shows the prayer
 * as done through `waiting`.
 */
package com.dorvatro.glance

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.size
import com.dorvatro.PrayerWidgetProvider
import com.dorvatro.R
import com.dorvatro.WidgetLogQueue
import com.dorvatro.WidgetQueueEvents
import com.dorvatro.cardfit.LogSizes
import com.dorvatro.cardfit.fitLogCard
import com.dorvatro.contract.WallClock
import com.dorvatro.contract.WidgetContract

/** The prayer log: today's prayers, each a tap that logs it, with the day's logged and owed counts. */
internal class LogGlanceWidget : MihrabGlanceWidget("log") {

    /**
     * Glance composes the card once for each listed size, so LocalSize holds the size being drawn.
     */
    override val sizeMode: SizeMode = SizeMode.Responsive(LogSizes.ROW.map { (w, h) -> DpSize(w.dp, h.dp) }.toSet())

    /** How a prayer's chip shows. */
    enum class Chip(val drawable: Int) {
        DONE(R.drawable.widget_log_chip_done),
        DUE(R.drawable.widget_log_chip_due),
        IDLE(R.drawable.widget_log_chip_idle),
        MISSED(R.drawable.widget_log_chip_missed),
    }

    @Composable
    override fun Content() {
        val context = LocalContext.current
        val res = words(context)
        val colors = colorsFor(context)
        val now = Now.current()
        // One clock sample serves both the live check and the choice of today.
        val today = GlancePayload.live(context, now)?.let { GlancePayload.todayOf(it, now) }
            ?: return OpenAppPlaceholder(colors, res)
        // Read only for the clock settings; with no payload, the default Clock is used.
        val payload = GlancePayload.read(context)
        // Only queued taps for today's date count; entries for other days are ignored.
        val waiting = WidgetLogQueue.read(context).filter { it.d == today.dateKey }.map { it.p }.toSet()
        // Adds the queued prayers that have no status yet, so a tap counts at once and is never
        // added twice. Example: 2 logged, with one queued prayer unlogged and one already logged,
        // gives 3.
        val logged = today.logged + today.prayers.count { it.key in waiting && it.status == null }
        // The 16 taken off the height is CardFrame's top and bottom padding of 8 dp each.
        val fit = fitLogCard(
            roomDp = LocalSize.current.height.value.toInt() - 16,
            titleDp = 14f,
            ruleDp = 1f,
            slackDp = 2,
            startPillDp = 26,
            minPillDp = 16,
            minSp = 8f,
            nameDp = { sp -> sp * 1.3f },
            lineDp = { sp -> sp * 1.3f },
        )
        CardFrame(colors) {
            Row(GlanceModifier.fillMaxWidth()) {
                Line(res.getString(R.string.widget_log_today), Palette.TEXT, 11f, bold = true, modifier = GlanceModifier.defaultWeight())
                Line(res.getString(R.string.widget_log_count, logged, today.loggable), Palette.MUTED, 11f)
            }
            Spacer(GlanceModifier.height(fit.aroundDp.dp))
            Row(GlanceModifier.fillMaxWidth()) {
                for (prayer in today.prayers) {
                    val chip = chipOf(prayer, prayer.key in waiting)
                    // The whole prayer is the tap target, until it is logged.
                    val tap = if (chip == Chip.DONE) GlanceModifier else GlanceModifier.clickable(
                        actionRunCallback<LogTap>(actionParametersOf(LogTap.DATE to today.dateKey, LogTap.PRAYER to prayer.key)),
                    )
                    // The default weight gives every prayer an equal share of the row.
                    Column(tap.defaultWeight(), horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(GlanceModifier.size(fit.pillDp.dp).background(ImageProvider(chip.drawable))) {}
                        Spacer(GlanceModifier.height(fit.subDp.dp))
                        // Falls back to the prayer's key when it has no name.
                        if (fit.name) Line(prayer.name.ifEmpty { prayer.key }, Palette.TEXT, fit.nameSp)
                        if (fit.line) Line(WallClock.text(prayer.minutes, payload?.clock ?: WidgetContract.Clock()), Palette.MUTED, fit.lineSp)
                    }
                }
            }
            Spacer(GlanceModifier.height(fit.betweenDp.dp))
            if (fit.foot) {
                // Queued taps win, then owed prayers, then "up to date", and otherwise the tap
                // prompt.
                val foot = when {
                    waiting.isNotEmpty() -> res.getString(R.string.widget_log_waiting, waiting.size)
                    today.owed > 0 -> res.getString(R.string.widget_log_owed, today.owed)
                    logged >= today.loggable -> res.getString(R.string.widget_log_up_to_date)
                    else -> res.getString(R.string.widget_log_tap_to_log)
                }
                Line(foot, Palette.MUTED, fit.footSp)
            }
        }
    }

    /**
     * A queued tap outranks every status, so a missed prayer that was just tapped shows as done.
     */
    private fun chipOf(prayer: WidgetContract.TodayPrayer, waiting: Boolean): Chip = when {
        waiting -> Chip.DONE
        prayer.status == WidgetContract.PrayerStatus.MISSED -> Chip.MISSED
        prayer.status != null -> Chip.DONE
        prayer.due -> Chip.DUE
        else -> Chip.IDLE
    }
}

/** A logging tap: queues the prayer for the app, announces it and redraws the widgets. */
internal class LogTap : ActionCallback {
    /**
     * A tap that lacks either parameter does nothing.
     */
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val date = parameters[DATE] ?: return
        val prayer = parameters[PRAYER] ?: return
        // The queue is written before the redraw is requested, so the redraw reads the new entry.
        WidgetLogQueue.append(context, date, prayer)
        WidgetQueueEvents.postChanged(context)
        PrayerWidgetProvider.requestUpdate(context)
    }

    companion object {
        /**
         * The same keys are used to build the click and to read it here.
         */
        val DATE = ActionParameters.Key<String>("log_date")
        val PRAYER = ActionParameters.Key<String>("log_prayer")
    }
}
