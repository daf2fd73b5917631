/*
 * Renders the tasbih card from the stored payload's tasbih section. Before drawing, it replays
 * taps that WidgetTasbihQueue holds but the app has not yet applied, so a press shows at once. The
 * card draws one dot per preset, the Arabic text if there is any, the count either bare or against
 * its target, and a summary line. Under these sit three buttons, and each runs the TasbihTap
 * callback with its action's wire value as the only parameter. Completion is worked out here from
 * count and target rather than read from the payload.
 */
package com.dorvatro.glance

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import com.dorvatro.R
import com.dorvatro.WidgetTasbihQueue
import com.dorvatro.contract.WidgetContract.Tasbih
import com.dorvatro.contract.WidgetContract.TasbihAction
import com.dorvatro.contract.WidgetContract.TasbihQueueEntry

/** The tasbih card: the dhikr and its count, the presets' dots and buttons that count, reset and go on. */
internal class TasbihGlanceWidget : MihrabGlanceWidget("tasbih") {
    @Composable
    override fun Content() {
        val context = LocalContext.current
        val res = words(context)
        val colors = colorsFor(context)
        // The queue is read on every composition; a missing payload or tasbih section gives the
        // placeholder.
        val t = GlancePayload.read(context)?.tasbih?.let { withTaps(it, WidgetTasbihQueue.read(context)) }
            ?: return OpenAppPlaceholder(colors, res)
        // Only bounded presets with a positive target can be complete; with target 33, a count of
        // 33 or more is complete, and an unbounded preset never is.
        val complete = !t.unbounded && t.target > 0 && t.count >= t.target
        CardFrame(colors) {
            Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Line(t.label, Palette.TEXT, 13f, bold = true, modifier = GlanceModifier.defaultWeight())
                // One dot per preset, the current one lit.
                for (i in 0 until t.total) {
                    // If index falls outside 0 until total, no dot is lit; a total of 0 or less
                    // draws no dots at all.
                    val dot = if (i == t.index) R.drawable.widget_tasbih_dot_on else R.drawable.widget_tasbih_dot_off
                    // An empty 6 dp box with the drawable as its background is the dot itself.
                    Box(GlanceModifier.size(6.dp).background(ImageProvider(dot))) {}
                    Spacer(GlanceModifier.width(3.dp))
                }
            }
            // The Arabic line is skipped entirely when the text is empty, so the card gets shorter
            // rather than showing a blank line.
            if (t.arabic.isNotEmpty()) Line(t.arabic, Palette.TEXT, 16f)
            // An unbounded preset or a target of 0 shows the bare count, for example 12; otherwise
            // the count and target go through widget_tasbih_of, as in 12 and 33.
            val count = if (t.unbounded || t.target <= 0) t.count.toString() else res.getString(R.string.widget_tasbih_of, t.count, t.target)
            Line(count, colors.accent, 22f, bold = true)
            // The complete marker and its separator are prepended only when complete holds;
            // today's total and rounds are always shown.
            Line(
                (if (complete) res.getString(R.string.widget_tasbih_complete) + " · " else "") +
                    res.getString(R.string.widget_tasbih_today, t.todayTotal) + " · " +
                    res.getQuantityString(R.plurals.widget_tasbih_rounds, t.todayRounds, t.todayRounds),
                Palette.MUTED, 10f,
            )
            Spacer(GlanceModifier.height(4.dp))
            Row(GlanceModifier.fillMaxWidth()) {
                // The primary button's ink comes from Palette.on for the accent background, while
                // the two secondary buttons use the plain text colour.
                Button(res.getString(R.string.widget_tasbih_inc), TasbihAction.INC, R.drawable.widget_tasbih_primary, Palette.on(colors.accent))
                Spacer(GlanceModifier.width(6.dp))
                Button(res.getString(R.string.widget_tasbih_reset), TasbihAction.RESET, R.drawable.widget_tasbih_secondary, Palette.TEXT)
                Spacer(GlanceModifier.width(6.dp))
                Button(res.getString(R.string.widget_tasbih_next), TasbihAction.NEXT, R.drawable.widget_tasbih_secondary, Palette.TEXT)
            }
        }
    }

    /**
     * [t] with the taps still waiting for the app: +1 and Reset, up to the first Next, since the
     * next dhikr's words come from the app.
     */
    private fun withTaps(t: Tasbih, taps: List<TasbihQueueEntry>): Tasbih =
        taps.takeWhile { it.a != TasbihAction.NEXT }
            .fold(t) { shown, tap -> shown.copy(count = if (tap.a == TasbihAction.INC) shown.count + 1 else 0) }

    /**
     * Each button is a padded box with a drawable background, and the click modifier on that box
     * runs TasbihTap carrying the action's wire string under TasbihTap.ACTION.
     */
    @Composable
    private fun Button(label: String, action: TasbihAction, drawable: Int, ink: Int) {
        Box(
            GlanceModifier.background(ImageProvider(drawable)).padding(horizontal = 10.dp, vertical = 4.dp)
                .clickable(actionRunCallback<TasbihTap>(actionParametersOf(TasbihTap.ACTION to action.wire))),
            contentAlignment = Alignment.Center,
        ) { Line(label, ink, 12f, bold = true) }
    }
}
