package com.dorvatro

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import com.dorvatro.glance.GlancePayload
import com.dorvatro.glance.GlanceWidgets
import com.dorvatro.glance.PrayerGlanceWidget
import java.util.Locale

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

/** The light card's base, for a widget drawn by day. */
private const val LIGHT_BG = 0xF2F2F7

/**
 * The prayer-times widget (the strip; the tall card for [PrayerWidgetLargeProvider]), and the
 * widgets' shared look: colours, night mode and language.
 */
open class PrayerWidgetProvider : GlanceAppWidgetReceiver() {

    override val glanceAppWidget: GlanceAppWidget by lazy {
        PrayerGlanceWidget(
            if (this is PrayerWidgetLargeProvider) PrayerGlanceWidget.Entry.TALL else PrayerGlanceWidget.Entry.STRIP,
        )
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Glance's standard widget broadcast handling runs first, for every action.
        super.onReceive(context, intent)
        when (intent.action) {
            ACTION_PRAYER_TIME_ELAPSED,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_USER_PRESENT,
            -> requestUpdate(context)
        }
    }

    companion object {
        const val PREFS = "prayer_widget"
        const val ACTION_PRAYER_TIME_ELAPSED = "com.dorvatro.ACTION_PRAYER_TIME_ELAPSED"

        /** The highlight choices of the settings screen, as RGB. */
        private val HIGHLIGHTS = mapOf("green" to 0x46A081, "teal" to 0x2BA3A3, "blue" to 0x4A8FE0, "amber" to 0xE0A030)

        private val HEX = Regex("^#[0-9A-Fa-f]{6}$")

        private fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /**
         * Redraws every placed widget, and sets the alarm that redraws them again when the stored
         * payload's next prayer comes; with no payload or no prayer ahead, none.
         */
        fun requestUpdate(context: Context) {
            GlanceWidgets.requestUpdate(context)
            val elapsed = PendingIntent.getBroadcast(
                context, 0, Intent(context, TimesWidgetReceiver::class.java).setAction(ACTION_PRAYER_TIME_ELAPSED),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val days = GlancePayload.read(context)?.days.orEmpty().sortedBy { it.dateKey }
            val next = LivePrayerNotification.nextPrayer(days, System.currentTimeMillis())?.second
            if (next == null) alarms.cancel(elapsed) else alarms.set(AlarmManager.RTC, next.epochMs, elapsed)
        }

        /** The card background (with its opacity) and the accent, as ARGB, for the current mode. */
        fun resolvedColors(context: Context): Pair<Int, Int> = resolvedColors(context, isNight(context))

        /** The card background (with its opacity) and the accent, as ARGB, by night or by day. */
        fun resolvedColors(context: Context, night: Boolean): Pair<Int, Int> {
            val p = prefs(context)
            val style = readWidgetStyle(p)
            // (sky, surface) of the schedule's anchor for now, when a schedule is stored.
            val sky = WidgetSkySchedule.colorsNow(p.getString("widget_sky_schedule", "") ?: "")
            val base = rgb(style.skyBg, sky?.second)
                ?: if (night) (BASE_BG_R shl 16) or (BASE_BG_G shl 8) or BASE_BG_B else LIGHT_BG
            val accent = rgb(style.skyAccent, sky?.first) ?: highlight(style)
            val card = if (style.tintedSurfaces) mix(base, accent, 0.14) else base
            return Pair(((style.bgOpacity * 255 / 100) shl 24) or card, 0xFF000000.toInt() or accent)
        }

        /** A "#RRGGBB" value as is; any other non-blank value takes the sky schedule's colour. */
        private fun rgb(value: String, scheduled: String?): Int? = when {
            HEX.matches(value) -> Color.parseColor(value) and 0xFFFFFF
            value.isNotBlank() && scheduled != null -> Color.parseColor(scheduled) and 0xFFFFFF
            else -> null
        }

        private fun highlight(style: WidgetStyle): Int =
            if (style.highlightId == "custom" && HEX.matches(style.highlightHex)) Color.parseColor(style.highlightHex) and 0xFFFFFF
            else HIGHLIGHTS[style.highlightId] ?: HIGHLIGHTS.getValue("green")

        private fun mix(a: Int, b: Int, t: Double): Int {
            fun ch(shift: Int) = (((a shr shift) and 0xFF) * (1 - t) + ((b shr shift) and 0xFF) * t).toInt()
            return (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
        }

        /** Whether the widgets draw by night: the phone's mode when they follow it, else the app's. */
        fun isNight(context: Context): Boolean =
            if (followsPhone(context)) {
                (context.applicationContext.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES
            } else {
                prefs(context).getBoolean("widget_app_dark", true)
            }

        /** Whether the widgets follow the phone's dark mode rather than the app's own look. */
        fun followsPhone(context: Context): Boolean = prefs(context).getBoolean("widget_follow_phone", true)

        /** [context] in the app's language: the payload's, else the one the app last reported. */
        fun localized(context: Context): Context {
            val tag = GlancePayload.read(context)?.language?.takeIf { it.isNotBlank() }
                ?: prefs(context).getString("ui_language", "").orEmpty()
            if (tag.isBlank()) return context
            val config = Configuration(context.resources.configuration)
            config.setLocale(Locale.forLanguageTag(tag))
            return context.createConfigurationContext(config)
        }
    }
}
