/*
 * Supplies the building blocks every Glance card is made from. `words` gives the resources in the
 * app's language. `colorsFor` brings DayNight in line with the stored display settings before it
 * reads the colours. `CardFrame` wraps a card's content in its coloured, rounded, tappable
 * surface, and `Line` draws text in a palette colour. `OpenAppPlaceholder` and `Countdown` are the
 * shared placeholder and the launcher-ticked timer.
 */
package com.dorvatro.glance

import android.content.Context
import android.content.res.Resources
import android.os.SystemClock
import android.util.TypedValue
import android.widget.RemoteViews
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.action.clickable
import androidx.glance.appwidget.AndroidRemoteViews
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.action.actionStartActivity
import com.dorvatro.MainActivity
import com.dorvatro.PrayerWidgetDisplay
import com.dorvatro.PrayerWidgetProvider
import com.dorvatro.R

// Parts every card is drawn from, so the cards share one frame, one text style and one placeholder.

/** The card's strings, in the app's language. */
internal fun words(context: Context): Resources = PrayerWidgetProvider.localized(context).resources

/** Reads the colours for a render: the card's pair, with DayNight's twins for the other mode. */
internal fun colorsFor(context: Context): Colors {
    // Sync runs before `Colors.of` on every render.
    DayNight.sync(context, PrayerWidgetDisplay.read(context))
    return Colors.of(context)
}

/** The card: its colour, rounded corners and padding; a tap opens the app. */
@Composable
internal fun CardFrame(colors: Colors, content: @Composable ColumnScope.() -> Unit) {
    // The click sits on the whole column, so any tap that no inner element takes opens the app.
    Column(
        GlanceModifier.fillMaxSize()
            .background(DayNight.provider(colors.background))
            .cornerRadius(R.dimen.widget_card_radius)
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .clickable(actionStartActivity<MainActivity>()),
        content = content,
    )
}

/** One line of text in a palette colour. */
@Composable
internal fun Line(
    text: String,
    argb: Int,
    sp: Float,
    bold: Boolean = false,
    modifier: GlanceModifier = GlanceModifier,
    maxLines: Int = 1,
) = Text(
    text,
    modifier,
    TextStyle(
        color = DayNight.provider(argb),
        fontSize = sp.sp,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
    ),
    maxLines,
)

/** What a card shows before the app has handed it a schedule: a tap opens the app. */
@Composable
internal fun OpenAppPlaceholder(colors: Colors, res: Resources) {
    // Drawn inside the frame, so tapping the placeholder opens the app.
    CardFrame(colors) {
        Line(res.getString(R.string.widget_placeholder_day), Palette.MUTED, 11f)
        Line(res.getString(R.string.widget_placeholder_open_app), Palette.TEXT, 14f, bold = true, maxLines = 2)
    }
}

/** A countdown to [untilMs] that the launcher ticks itself (a Chronometer). */
@Composable
internal fun Countdown(context: Context, untilMs: Long, argb: Int, sp: Float) {
    val views = RemoteViews(context.packageName, R.layout.glance_countdown)
    // Turns the wall-clock target into an elapsedRealtime base. Example: 90 000 ms ahead gives a
    // base 90 000 ms past the current elapsed time, and the countdown shows 01:30.
    val base = SystemClock.elapsedRealtime() + (untilMs - System.currentTimeMillis())
    // Started with no format string, so the launcher ticks it without further updates from the
    // widget.
    views.setChronometer(R.id.glance_countdown, base, null, true)
    views.setChronometerCountDown(R.id.glance_countdown, true)
    // The size is given in sp, to match `Line`.
    views.setTextViewTextSize(R.id.glance_countdown, TypedValue.COMPLEX_UNIT_SP, sp)
    DayNight.textColor(views, R.id.glance_countdown, argb)
    // Places the chronometer views inside the Glance tree.
    AndroidRemoteViews(views)
}
