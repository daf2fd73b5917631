package com.dorvatro

import org.json.JSONArray
import java.util.Calendar

/**
 * Resolves `widget_sky_schedule`: a JSON array of
 * `[startMin, skyHex, surfaceHex]` anchors. For a minute of day it returns
 * the hex pair of the latest anchor at or before that minute; before every
 * anchor it falls back to the last valid anchor. A blank or malformed
 * schedule, or one without a valid anchor, gives null.
 */
object WidgetSkySchedule {

    private val HEX = Regex("^#[0-9A-Fa-f]{6}$")

    /** (skyHex, surfaceHex) of the latest anchor at or before [minuteOfDay]. */
    fun colorsAt(json: String, minuteOfDay: Int): Pair<String, String>? {
        if (json.isBlank()) return null
        try {
            val arr = JSONArray(json)
            var best: Pair<String, String>? = null // latest anchor at/before now
            var last: Pair<String, String>? = null // fallback before the first anchor
            for (i in 0 until arr.length()) {
                val a = arr.optJSONArray(i) ?: continue
                val start = a.optInt(0, -1)
                val sky = a.optString(1, "")
                val surface = a.optString(2, "")
                // Anchors with a missing or negative start, or sky and surface not in #RRGGBB
                // form, are skipped.
                if (start < 0 || !HEX.matches(sky) || !HEX.matches(surface)) continue
                val pair = sky to surface
                last = pair
                // Later entries overwrite earlier ones, so anchors are read in array order. Only
                // ascending starts give the anchor with the greatest start.
                if (start <= minuteOfDay) best = pair
            }
            return best ?: last
        } catch (_: Exception) {
            return null
        }
    }

    /** [colorsAt] for the current local minute of day. */
    fun colorsNow(json: String): Pair<String, String>? {
        val cal = Calendar.getInstance()
        // Minute of day in 0..1439, in the device's local time zone.
        return colorsAt(json, cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE))
    }
}
