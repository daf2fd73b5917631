package com.dorvatro.glance

import android.content.Context
import android.util.Log
import com.dorvatro.contract.WidgetContract

/**
 * Reads the schema-2 widget payload from app storage for the Glance cards.
 */
object GlancePayload {
    private const val SETTINGS = "prayer_widget"
    private const val KEY = "payload_v2"

    /** The last raw string and its parsed result, so an unchanged payload is
     * not parsed again. */
    private var cachedRaw: String? = null
    private var cached: WidgetContract.Payload? = null

    /**
     * The lock keeps cachedRaw and cached paired, so a caller never gets one string's result for
     * another.
     */
    @Synchronized
    fun read(context: Context): WidgetContract.Payload? {
        val raw = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
            .getString(KEY, null)
        if (raw.isNullOrEmpty()) return null
        // Parse only when the raw string has changed.
        if (raw == cachedRaw) return cached

        val parsed = try {
            // Any schema version other than 2, or a null parse, counts as no payload.
            WidgetContract.Payload.parse(raw).takeIf { it?.schemaVersion == 2 }
        } catch (error: Exception) {
            // Do not let a malformed payload throw at composition time.
            Log.w("MihrabGlance", "payload v2 did not read", error)
            null
        }
        // A failed parse is cached too, so an unchanged bad string is not parsed and logged again.
        cachedRaw = raw
        cached = parsed
        return parsed
    }

    /** The payload, only if it still has a non-estimated day from today onward. */
    internal fun live(context: Context, now: Now): WidgetContract.Payload? =
        read(context)?.takeIf { p ->
            p.days.any { !it.estimated && it.dateKey >= now.dateKey }
        }

    /**
     * Today as of [now].
     *
     * The payload's own `today` is returned while it is not in the past;
     * otherwise it is rebuilt for [now] from the matching day's prayer times.
     */
    internal fun todayOf(p: WidgetContract.Payload, now: Now): WidgetContract.Today? {
        val named = p.today ?: return null
        // Date keys are compared as strings, which relies on them sorting in date order.
        if (named.dateKey >= now.dateKey) return named
        // A non-estimated day for the date wins; an estimated one is only the fallback.
        val day = p.days.firstOrNull { it.dateKey == now.dateKey && !it.estimated }
            ?: p.days.firstOrNull { it.dateKey == now.dateKey }
            ?: return null
        return WidgetContract.Today(
            now.dateKey,
            0,
            named.loggable,
            0,
            named.prayers.map { t ->
                val row = day.prayers.firstOrNull { it.key == t.key }
                // A prayer that day lacks keeps its key and name but gets null minutes.
                WidgetContract.TodayPrayer(t.key, t.name, row?.minutes, null, false)
            },
        )
    }

    /** Whether the payload describes the day that is [now]. */
    internal fun describesToday(p: WidgetContract.Payload, now: Now): Boolean {
        // An empty dateKey counts as no today head.
        val named = p.today?.dateKey?.takeIf { it.isNotEmpty() }
        if (named != null) return named == now.dateKey
        // No today head: the first non-estimated day stands for it.
        return p.days.firstOrNull { !it.estimated }?.dateKey == now.dateKey
    }
}
