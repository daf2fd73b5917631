package com.dorvatro.glance

import android.content.Context
import android.os.Build
import android.widget.RemoteViews
import com.dorvatro.PrayerWidgetDisplay
import com.dorvatro.PrayerWidgetProvider
import androidx.compose.ui.graphics.Color
import androidx.core.widget.RemoteViewsCompat.setTextViewTextColor
import androidx.glance.unit.ColorProvider

// Day/night colour substitution for widgets on API 31+ that follow the phone's theme.
//
// The host serves a single RemoteViews for either mode, so a colour that depends on the
// theme is paired with its twin from the other mode's palette, and the pair is handed
// to the host so it can pick by the mode it displays.
//
// When the widget does not follow the phone, or anything fails while building the
// pairs, no twins are kept and every colour stays flat.
object DayNight {

    @Volatile private var nightMode: Boolean = false

    // colour -> twin, replaced in one write so a reader never sees a half-built pass.
    @Volatile private var twins: Map<Int, Int> = emptyMap()

    // Builds the twin map from the widget's active palette and the palette of the
    // other mode, pairing the colours position by position.
    fun sync(context: Context, style: PrayerWidgetDisplay) {
        // Cleared first so every early return below leaves all colours flat, not the previous
        // pass's pairs.
        twins = emptyMap()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        try {
            if (!PrayerWidgetProvider.followsPhone(context)) return
            val night = PrayerWidgetProvider.isNight(context)
            val otherNight = !night
            // The palette is read for the mode opposite to the current one, so its colours are the
            // twins.
            val twinStyle = PrayerWidgetDisplay.read(context, 0, otherNight)
            val (card, accent) =
                PrayerWidgetProvider.resolvedColors(context, night)
            val (twinCard, twinAccent) =
                PrayerWidgetProvider.resolvedColors(context, otherNight)
            val from = colours(style, card = card, accent = accent)
            val to = colours(twinStyle, card = twinCard, accent = twinAccent)
            val pass = HashMap<Int, Int>()
            // Both lists come from colours() in the same order, so zip pairs like with like. Equal
            // pairs are skipped and stay flat. When a colour repeats, only its first twin is kept:
            // an opaque text colour equals its own "or 0xFF000000" entry.
            for ((a, b) in from.zip(to)) {
                if (a != b && !pass.containsKey(a)) pass[a] = b
            }
            // Written before twins, so a reader that sees the new map also sees the mode it was
            // built for.
            nightMode = night
            twins = pass
        } catch (_: Exception) {
            // nothing is swapped rather than a wrong layer
            twins = emptyMap()
        }
    }

    // The provider for a colour: flat when it has no twin, otherwise a day/night pair.
    fun provider(argb: Int): ColorProvider {
        val day = twins[argb]
            ?: return ColorProvider(Color(argb))
        // The argument order flips with the mode so the current colour always takes the current
        // mode's slot.
        return if (nightMode) {
            androidx.glance.color.ColorProvider(Color(day), Color(argb))
        } else {
            androidx.glance.color.ColorProvider(Color(argb), Color(day))
        }
    }

    val night: Boolean
        get() = nightMode

    // Sets a day/night text colour pair when `argb` has a twin on API 31+; falls back
    // to the flat colour everywhere else.
    fun textColor(views: RemoteViews, id: Int, argb: Int) {
        val twin = twins[argb]
        if (twin != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Arguments are ordered as in provider(): the twin comes first in night mode, the
            // current colour first by day.
            views.setTextViewTextColor(
                id,
                if (nightMode) twin else argb,
                if (!nightMode) twin else argb,
            )
        } else {
            views.setTextColor(id, argb)
        }
    }

    fun twin(argb: Int): Int? = twins[argb]

    // Every colour a render can draw, in a fixed order shared by both palettes so the
    // two lists zip pairwise.
    private fun colours(style: PrayerWidgetDisplay, card: Int, accent: Int): List<Int> =
        listOf(
            style.text, style.muted, Palette.dangerOf(style),
            style.disabled,
            style.text or 0xFF000000.toInt(),
            style.muted or 0xFF000000.toInt(),
            style.refresh, style.rule, style.ruleStrong,
            card, card or 0xFF000000.toInt(),
            accent, accent or 0xFF000000.toInt(), Palette.on(accent),
        )
}
