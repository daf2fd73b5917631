/*
 * Draws the streak widget from the stored payload's practice data: a title, the streak count, a
 * line of secondary facts and, when the widget is tall enough, the practice grid as a bitmap.
 * practiceGrid turns the practice days into JSON for PracticeGridBitmap.render. The card hands
 * that render to GridCache.get under a key built from the data, the grid layout and the accent
 * color.
 */
package com.dorvatro.glance

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import androidx.glance.layout.width
import com.dorvatro.PracticeGridBitmap
import com.dorvatro.R
import com.dorvatro.contract.WidgetContract
import com.dorvatro.contract.WidgetPayloadV1
import org.json.JSONArray

/** The practice grid, via the shared [PracticeGridBitmap]. An empty since is
 *  passed as absent. */
internal fun practiceGrid(
    pr: WidgetContract.Practice,
    rows: Int,
    columns: Int,
    cellWPx: Int,
    cellHPx: Int,
    gapPx: Int,
    accent: Int,
): Bitmap {
    // The renderer takes a JSONArray, so each practice day is serialized in list order via
    // practiceDayJson.
    val days = JSONArray()
    for (day in pr.days) days.put(WidgetPayloadV1.practiceDayJson(day))
    return PracticeGridBitmap.render(
        days, rows, columns, cellWPx, cellHPx, gapPx, accent, pr.since?.takeIf { it.isNotEmpty() },
    )
}


/** The streak card: the payload's practice counts over its practice grid. */
internal class StreakGlanceWidget : MihrabGlanceWidget("streak") {
    @Composable
    override fun Content() {
        val context = LocalContext.current
        val res = words(context)
        val colors = colorsFor(context)
        // With no payload or no practice section, OpenAppPlaceholder is returned in place of the
        // card.
        val pr = GlancePayload.read(context)?.practice ?: return OpenAppPlaceholder(colors, res)
        val size = LocalSize.current
        CardFrame(colors) {
            Line(res.getString(R.string.widget_streak_title), Palette.MUTED, 10f)
            Line(res.getQuantityString(R.plurals.widget_streak_days, pr.streak, pr.streak), colors.accent, 20f, bold = true)
            // Optional facts drop out as null. Make-up and fasts appear only when above zero, and
            // the sunnah rate only when present, as a rounded percentage: 0.856 becomes 86.
            val facts = listOfNotNull(
                res.getString(R.string.widget_streak_best, pr.bestStreak),
                res.getString(R.string.widget_streak_logged, pr.loggedToday),
                pr.owed.takeIf { it > 0 }?.let { res.getQuantityString(R.plurals.widget_streak_make_up, it, it) },
                pr.sunnahRate?.let { res.getString(R.string.widget_streak_sunnah, Math.round(it * 100).toInt()) },
                pr.fastsThisMonth.takeIf { it > 0 }?.let { res.getQuantityString(R.plurals.widget_streak_fasts, it, it) },
            )
            Line(facts.joinToString(" · "), Palette.TEXT, 11f, maxLines = 2)
            // The grid takes the room below the counts, when there is enough of it.
            val roomDp = size.height.value.toInt() - 90
            if (roomDp >= 20) {
                val density = context.resources.displayMetrics.density
                // The width loses 24 dp, and at least 7 days are laid out even for a shorter
                // history.
                val g = PracticeGridBitmap.layoutFor(size.width.value.toInt() - 24, roomDp, density, pr.days.size.coerceAtLeast(7))
                // The key changes with the day list's hash, since, grid shape, cell width and
                // accent.
                val key = "streak:${pr.days.hashCode()}:${pr.since}:${g.rows}x${g.columns}:${g.cellWPx}:${colors.accent}"
                val grid = GridCache.get(key) { practiceGrid(pr, g.rows, g.columns, g.cellWPx, g.cellHPx, g.gapPx, colors.accent) }
                Spacer(GlanceModifier.height(4.dp))
                // Dividing the bitmap's pixel size by density gives its dp size, so it is shown at
                // the size it was rendered.
                Image(
                    ImageProvider(grid),
                    res.getString(R.string.widget_streak_grid_description),
                    GlanceModifier.width((grid.width / density).dp).height((grid.height / density).dp),
                )
            }
        }
    }
}
