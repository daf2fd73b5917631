package com.dorvatro.contract

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// This excerpt holds the log queue entry and the widget payload, with their JSON
// reading and writing. Clock, Day, Seasonal, Today, Practice, Reading and Hijri are
// declared in the other parts of this class; each has a toJson() and a companion
// fromJson(o: JSONObject?) that returns null for a missing or invalid object.
object WidgetContract {

    /**
     * Serves as both the constructor default and the decode fallback for `locationName`, so a
     * payload built without a name and one decoded without the key carry the same value.
     */
    const val DEFAULT_LOCATION_NAME: String = ""

    // =========================================================================
    // Nested data models, with loose/optional parsing.
    // =========================================================================

    /** One upcoming Jum'ah ("Friday") slot. */
    data class JumuahMeta(
        val showClock: Boolean = false,
        val khutbahStart: String? = null,
        val duration: String? = null,
        val imamVoice: String? = null,
    ) {
        /**
         * `showClock` is always written; the three strings are written only when non-null.
         * `fromJson` reads an absent key back as null, so nulls survive a round trip.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            put("showClock", showClock)
            khutbahStart?.let { put("khutbahStart", it) }
            duration?.let { put("duration", it) }
            imamVoice?.let { put("imamVoice", it) }
        }

        companion object {
            fun fromJson(o: JSONObject?): JumuahMeta? {
                if (o == null) return null
                return JumuahMeta(
                    showClock = wcAsBool(wcRaw(o, "showClock")) ?: false,
                    khutbahStart = wcString(o, "khutbahStart"),
                    duration = wcString(o, "duration"),
                    imamVoice = wcString(o, "imamVoice"),
                )
            }
        }
    }

    /** The Jum'ah khutbah countdown. */
    data class JumuahCountdown(
        val mode: String = "",
        val days: List<String> = emptyList(),
        val meta: Map<String, JumuahMeta> = emptyMap(),
    ) {
        fun toJson(): JSONObject = JSONObject().apply {
            put("mode", mode)
            // A null element in `days` is dropped on read, as is any element that `wcAsString`
            // turns into null.
            put("days", JSONArray().apply { for (d in days) put(d) })
            put("meta", JSONObject().apply { for ((k, v) in meta) put(k, v.toJson()) })
        }

        companion object {
            fun fromJson(o: JSONObject?): JumuahCountdown? {
                if (o == null) return null
                val mode = wcString(o, "mode") ?: ""
                val daysArr = wcRaw(o, "days") as? JSONArray
                val days = daysArr?.let { arr ->
                    (0 until arr.length()).mapNotNull { idx -> if (arr.isNull(idx)) null else wcAsString(arr.opt(idx)) }
                } ?: emptyList()
                // `meta` is OPTIONAL — an absent map decodes as an empty map.
                val metaObj = wcRaw(o, "meta") as? JSONObject
                // A `meta` entry whose value is not an object, or whose object does not decode, is
                // dropped alone; the other keys are kept.
                val meta = metaObj?.let { obj ->
                    obj.keys().asSequence().mapNotNull { key ->
                        JumuahMeta.fromJson(obj.opt(key) as? JSONObject)?.let { key to it }
                    }.toMap()
                } ?: emptyMap()
                return JumuahCountdown(mode = mode, days = days, meta = meta)
            }
        }
    }

    /** One entry of the `tasbih.dhikrs` list. */
    data class TasbihDhikr(
        val id: String = "",
        val arabic: String = "",
        val transliteration: String = "",
        val enabled: Boolean = false,
    ) {
        fun toJson(): JSONObject = JSONObject().apply {
            put("id", id)
            put("arabic", arabic)
            put("transliteration", transliteration)
            put("enabled", enabled)
        }

        companion object {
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
            put("mode", mode)
            currentDhikrId?.let { put("currentDhikrId", it) }
            put("dhikrs", JSONArray().apply { for (d in dhikrs) put(d.toJson()) })
        }

        companion object {
            fun fromJson(o: JSONObject?): Tasbih? {
                if (o == null) return null
                val schemaVersion = wcAsInt(wcRaw(o, "schemaVersion"))
                val mode = wcString(o, "mode") ?: ""
                val currentDhikrId = wcString(o, "currentDhikrId")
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

    // =========================================================================
    // Log queue entry
    // =========================================================================

    /**
     * One queued check-in. Every field is REQUIRED: a missing/invalid one fails the decode
     * (`return null`).
     */
    data class LogQueueEntry(
        val d: String,
        val p: String,
        val t: Long,
    ) {
        fun toJson(): JSONObject = JSONObject().apply { put("d", d); put("p", p); put("t", t) }

        companion object {
            /** `null` if any required field is missing/invalid. */
            fun fromJson(o: JSONObject?): LogQueueEntry? {
                if (o == null) return null
                // A missing or invalid `d` or `p` rejects the whole entry.
                val d = wcString(o, "d") ?: return null
                val p = wcString(o, "p") ?: return null
                // A numeric `t` is truncated to a Long.
                val t = wcAsLongTruncated(wcRaw(o, "t")) ?: return null
                return LogQueueEntry(
                    d = d,
                    p = p,
                    t = t,
                )
            }

            /** Null or empty string / a JSON error / a decode failure → `null`. */
            fun parse(json: String?): LogQueueEntry? {
                return try {
                    // The empty-string check runs first because `JSONObject("")` would throw. Only
                    // `JSONException` is caught: text that is not a JSON object gives null, while
                    // other exceptions still propagate.
                    if (json.isNullOrEmpty()) null else fromJson(JSONObject(json))
                } catch (_: JSONException) {
                    null
                }
            }
        }
    }

    // =========================================================================
    // Payload
    // =========================================================================

    /**
     * The root payload. Optional groups are NULL when absent.
     */
    data class Payload(
        val schemaVersion: Int,
        val language: String = "",
        val clock: Clock = Clock(),
        val locationName: String = DEFAULT_LOCATION_NAME,
        val days: List<Day>,
        val seasonal: Seasonal? = null,
        val today: Today? = null,
        val practice: Practice? = null,
        val reading: Reading? = null,
        val hijri: Hijri? = null,
        val hijriDays: List<Hijri> = emptyList(),
        /** The tasbih group; optional like `practice` (nullable). */
        val tasbih: Tasbih? = null,
    ) {
        /**
         * Null optional groups are left out of the output, and `fromJson` reads an absent key back
         * as null.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            put("schemaVersion", schemaVersion)
            put("language", language)
            put("clock", clock.toJson())
            put("locationName", locationName)
            put("days", JSONArray().apply { for (d in days) put(d.toJson()) })
            seasonal?.let { put("seasonal", it.toJson()) }
            today?.let { put("today", it.toJson()) }
            practice?.let { put("practice", it.toJson()) }
            reading?.let { put("reading", it.toJson()) }
            hijri?.let { put("hijri", it.toJson()) }
            // Always written, even when empty. On read, a missing array and an empty one both give
            // an empty list.
            put("hijriDays", JSONArray().apply { for (h in hijriDays) put(h.toJson()) })
            tasbih?.let { put("tasbih", it.toJson()) }
        }

        companion object {
            /**
             * `null` if `schemaVersion` or the `days` array is missing/invalid. Elements of `days`
             * that are null or fail to decode are skipped.
             */
            fun fromJson(o: JSONObject?): Payload? {
                if (o == null) return null
                // Required: with no integer `schemaVersion`, the whole payload fails to decode.
                // Its value is not checked here.
                val schemaVersion = wcAsInt(wcRaw(o, "schemaVersion")) ?: return null
                val language = wcString(o, "language") ?: ""
                // Unlike the optional groups, a missing or undecodable `clock` falls back to a
                // default `Clock()` and never null.
                val clock = Clock.fromJson(wcRaw(o, "clock") as? JSONObject) ?: Clock()
                val locationName = wcString(o, "locationName") ?: DEFAULT_LOCATION_NAME
                val daysArr = wcRaw(o, "days") as? JSONArray
                    ?: return null // REQUIRED, no default
                // Only a missing or non-array `days` is rejected. An empty array, or one whose
                // elements all fail to decode, still yields a Payload with empty `days`.
                val days = (0 until daysArr.length()).mapNotNull { idx ->
                    if (daysArr.isNull(idx)) null
                    else Day.fromJson(daysArr.opt(idx) as? JSONObject)
                }

                // Any of these keys that is absent or not a JSON object gives null. A present
                // object that fails its own decode also gives null, without failing the payload.
                val seasonal = Seasonal.fromJson(wcRaw(o, "seasonal") as? JSONObject)
                val today = Today.fromJson(wcRaw(o, "today") as? JSONObject)
                val practice = Practice.fromJson(wcRaw(o, "practice") as? JSONObject)
                val reading = Reading.fromJson(wcRaw(o, "reading") as? JSONObject)
                val hijri = Hijri.fromJson(wcRaw(o, "hijri") as? JSONObject)

                // hijriDays: MISSING → []; undecodable elements are skipped like in `days`.
                val hijriArr = wcRaw(o, "hijriDays") as? JSONArray
                val hijriDays: List<Hijri>
                if (hijriArr == null) {
                    hijriDays = emptyList()
                } else {
                    val decoded = (0 until hijriArr.length()).mapNotNull { idx ->
                        if (hijriArr.isNull(idx)) null
                        else Hijri.fromJson(hijriArr.opt(idx) as? JSONObject)
                    }
                    hijriDays = decoded
                }

                // Optional key; an absent or undecodable `tasbih` decodes as null.
                val tasbih = Tasbih.fromJson(wcRaw(o, "tasbih") as? JSONObject)

                return Payload(
                    schemaVersion = schemaVersion,
                    language = language,
                    clock = clock,
                    locationName = locationName,
                    days = days,
                    seasonal = seasonal,
                    today = today,
                    practice = practice,
                    reading = reading,
                    hijri = hijri,
                    hijriDays = hijriDays,
                    tasbih = tasbih,
                )
            }

            /** Null or empty string / a JSON error / a decode failure → `null`. */
            fun parse(json: String?): Payload? {
                return try {
                    // Same rules as `LogQueueEntry.parse`: null, empty or non-object text, or a
                    // failed decode, all give null.
                    if (json.isNullOrEmpty()) null else fromJson(JSONObject(json))
                } catch (_: JSONException) {
                    null
                }
            }
        }
    }
}
