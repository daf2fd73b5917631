package com.dorvatro

import android.content.Context
import android.graphics.Color
import com.dorvatro.cardfit.CardInk

/** The widgets' text colours and what the prayer cards show, as stored by the settings screen. */
data class PrayerWidgetDisplay(
    val text: Int,
    val muted: Int,
    val rule: Int,
    val ruleStrong: Int,
    val refresh: Int,
    val disabled: Int,
    val showLocation: Boolean = true,
    val showCountdown: Boolean = true,
    val showTable: Boolean = true,
    /** The times' size, 1 = as designed. */
    val timeScale: Float = 1f,
) {
    companion object {
        /** Every colour follows from the text colour. */
        private fun inked(text: Int) = PrayerWidgetDisplay(
            text = text,
            muted = (text and 0xFFFFFF) or 0xA6000000.toInt(),
            rule = (text and 0xFFFFFF) or 0x2E000000,
            ruleStrong = (text and 0xFFFFFF) or 0x4D000000,
            refresh = (text and 0xFFFFFF) or 0xA6000000.toInt(),
            disabled = 0xFF6B7076.toInt(),
        )

        val DEFAULT = inked(CardInk.LIGHT_TEXT)

        fun read(context: Context): PrayerWidgetDisplay = read(context, 0, PrayerWidgetProvider.isNight(context))

        /**
         * The display by night or by day. Every placed widget shares one style, so [appWidgetId]
         * (0 for any) does not change it.
         */
        fun read(context: Context, appWidgetId: Int, night: Boolean): PrayerWidgetDisplay {
            val p = context.getSharedPreferences(PrayerWidgetProvider.PREFS, Context.MODE_PRIVATE)
            // Without a chosen text colour, the ink that reads best on the card.
            val text = PrayerWidgetConfigureActivity.normaliseHex(p.getString("widget_text_hex", ""))
                ?.let { Color.parseColor(it) }
                ?: CardInk.fallbackText(PrayerWidgetProvider.resolvedColors(context, night).first or 0xFF000000.toInt())
            return inked(text).copy(
                showLocation = p.getBoolean("widget_show_location", true),
                showCountdown = p.getBoolean("widget_show_countdown", true),
                showTable = p.getBoolean("widget_show_table", true),
                timeScale = p.getFloat("widget_time_scale", 1f).coerceIn(0.7f, 1.5f),
            )
        }
    }
}
