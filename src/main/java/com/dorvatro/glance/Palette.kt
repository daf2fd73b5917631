package com.dorvatro.glance

import android.content.Context
import com.dorvatro.PrayerWidgetDisplay
import com.dorvatro.cardfit.CardInk

/** The widget colors, synced from the stored display style on every
 *  composition. The context is passed in explicitly, and every Content() must
 *  call sync() before it touches any color. DANGER and DISABLED are
 *  mode-invariant. */
internal object Palette {
    /**
     * Shared by every widget instance, and the last sync wins; volatile so a read on another
     * thread sees it.
     */
    @Volatile private var style: PrayerWidgetDisplay = PrayerWidgetDisplay.DEFAULT

    /** Read the active theme — call as the first line of every Content(). */
    fun sync(context: Context) {
        style = PrayerWidgetDisplay.read(context)
    }

    val TEXT get() = style.text
    val MUTED get() = style.muted

    val RULE get() = style.rule
    val RULE_STRONG get() = style.ruleStrong

    /** Refresh button color. */
    val REFRESH get() = style.refresh

    /**
     * The ARGB literal exceeds Int.MAX_VALUE, so it is a Long and toInt() keeps its bits as a
     * negative Int.
     */
    const val DANGER = 0xFFF87171.toInt()

    /** Disabled refresh color. */
    const val DISABLED = 0xFF6B7076.toInt()

    /** The warning color for [display]: [DANGER], or a deeper red where the text is dark (a light card). */
    fun dangerOf(display: PrayerWidgetDisplay): Int = if (CardInk.onLight(display.text)) 0xFFB91C1C.toInt() else DANGER

    /** The ink for text drawn on the [accent]. */
    fun on(accent: Int): Int = CardInk.fallbackText(accent or 0xFF000000.toInt())
}
