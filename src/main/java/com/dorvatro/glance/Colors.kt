package com.dorvatro.glance

import android.content.Context
import com.dorvatro.PrayerWidgetProvider

/**
 * The colours of a widget card.
 *
 * The colours arrive as two values (`background` and `accent`, as ARGB ints) from
 * [PrayerWidgetProvider.resolvedColors].
 */
data class Colors(
    val background: Int,
    val accent: Int,
) {
    companion object {
        fun of(context: Context): Colors {
            // The pair is read by position: first value is the background, second the accent.
            val (background, accent) = PrayerWidgetProvider.resolvedColors(context)
            return Colors(background = background, accent = accent)
        }
    }
}
