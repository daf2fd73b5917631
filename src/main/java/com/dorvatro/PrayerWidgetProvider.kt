package com.dorvatro

import android.content.SharedPreferences

private const val BASE_BG_R = 28
private const val BASE_BG_G = 28
private const val BASE_BG_B = 30

/**
 * Missing keys fall back to defaults (opacity 88, highlight "green"). Opacity is clamped to
 * 0..100, and a blank or whitespace-only highlight id also becomes "green".
 */
internal fun readWidgetStyle(prefs: SharedPreferences): WidgetStyle {
    val bgOpacity = prefs.getInt("widget_bg_opacity", 88)
    val highlightId = (prefs.getString("widget_highlight_id", "green") ?: "green").trim()
    val highlightHex = (prefs.getString("widget_highlight_hex", "") ?: "").trim()
    val tintedSurfaces = prefs.getBoolean("widget_tinted_surfaces", false)
    val skyBg = prefs.getString("widget_sky_bg", "") ?: ""
    val skyAccent = prefs.getString("widget_sky_accent", "") ?: ""

    return WidgetStyle(
        bgOpacity = bgOpacity.coerceIn(0, 100),
        highlightId = highlightId.ifEmpty { "green" },
        highlightHex = highlightHex,
        tintedSurfaces = tintedSurfaces,
        skyBg = skyBg,
        skyAccent = skyAccent,
    )
}
