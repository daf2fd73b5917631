/*
 * Maps the Tasbih payload and its dhikr entries to and from org.json objects. Writing puts out
 * every field except the optional ones that are null. Reading reads fields through the wc* helpers
 * and defaults them, so a whole group only ever fails to decode when its object is null. Bad dhikr
 * entries are left out one by one instead.
 */
package com.dorvatro.contract

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Tasbih and TasbihDhikr of another version of the widget contract. The widget's own Tasbih is
// in WidgetContract.kt; this file stays out of the build.
object WidgetContract {
    /** One entry of the `tasbih.dhikrs` list. */
    data class TasbihDhikr(
        val id: String = "",
        val arabic: String = "",
        val transliteration: String = "",
        val enabled: Boolean = false,
    ) {
        /**
         * All four keys are always written, including empty strings and a false `enabled`.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            put("id", id)
            put("arabic", arabic)
            put("transliteration", transliteration)
            put("enabled", enabled)
        }

        companion object {
            /**
             * A null object decodes as null.
             */
            fun fromJson(o: JSONObject?): TasbihDhikr? {
                if (o == null) return null
                // `id`/`arabic`/`transliteration` are REQUIRED; `enabled` falls back to false.
                val id = wcString(o, "id") ?: return null
                // A dhikr missing any of the three required strings decodes as null.
                // `Tasbih.fromJson` then drops it from `dhikrs` instead of failing the whole
                // group.
                val arabic = wcString(o, "arabic") ?: return null
                val transliteration = wcString(o, "transliteration") ?: return null
                val enabled = wcAsBool(wcRaw(o, "enabled")) ?: false
                return TasbihDhikr(id = id, arabic = arabic, transliteration = transliteration, enabled = enabled)
            }
        }
    }

    /** The Tasbih widget payload. */
    data class Tasbih(
        val schemaVersion: Int? = null,
        val mode: String = "",
        val currentDhikrId: String? = null,
        val dhikrs: List<TasbihDhikr> = emptyList(),
    ) {
        fun toJson(): JSONObject = JSONObject().apply {
            // Written only when set; on read, a missing or non-integer value gives null, not a
            // default.
            schemaVersion?.let { put("schemaVersion", it) }
            // `mode` is always written, even when it is empty.
            put("mode", mode)
            // Left out when null, so a reader sees no key instead of a JSON null.
            currentDhikrId?.let { put("currentDhikrId", it) }
            // Entries are written in list order.
            put("dhikrs", JSONArray().apply { for (d in dhikrs) put(d.toJson()) })
        }

        companion object {
            /**
             * Only a null object gives null here. Otherwise missing fields become an empty `mode`,
             * a null `currentDhikrId` and an empty `dhikrs`.
             */
            fun fromJson(o: JSONObject?): Tasbih? {
                if (o == null) return null
                val schemaVersion = wcAsInt(wcRaw(o, "schemaVersion"))
                val mode = wcString(o, "mode") ?: ""
                val currentDhikrId = wcString(o, "currentDhikrId")
                // The `as?` cast turns a `dhikrs` value that is missing or not an array into null,
                // which ends up as an empty list.
                val dhikrsArr = wcRaw(o, "dhikrs") as? JSONArray
                // Null entries, non-object entries and entries that fail `TasbihDhikr.fromJson`
                // are all skipped, so the list can be shorter than the JSON array.
                val dhikrs = dhikrsArr?.let { arr ->
                    (0 until arr.length()).mapNotNull { idx -> if (arr.isNull(idx)) null else TasbihDhikr.fromJson(arr.opt(idx) as? JSONObject) }
                } ?: emptyList()
                return Tasbih(schemaVersion = schemaVersion, mode = mode, currentDhikrId = currentDhikrId, dhikrs = dhikrs)
            }
        }
    }
}
