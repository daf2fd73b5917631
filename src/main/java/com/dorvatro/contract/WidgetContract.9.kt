package com.dorvatro.contract

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WidgetContract {
    // ══ Process Quran widget ═════════════════════════════════════════════════
    data class QuranDaily(
        val surahId: Int,
        val surahName: String = "",
        val surahEnglish: String = "",
        val firstVerse: Int = 1,
        val lastVerse: Int = 1,
        val text: String = "",
        val minutes: Int = 0,
        val dateKey: String = "",
        val locale: String = "en",
        val error: String? = null,
    ) {
        fun toJson() = JSONObject().apply {
            put("surahId", surahId)
            put("surahName", surahName)
            put("surahEnglish", surahEnglish)
            put("firstVerse", firstVerse)
            put("lastVerse", lastVerse)
            put("text", text)
            put("minutes", minutes)
            put("dateKey", dateKey)
            put("locale", locale)
            // The key is left out when error is null, so fromJson reads it back as null.
            error?.let { put("error", it) }
        }

        companion object {
            fun fromJson(o: JSONObject?): QuranDaily? {
                if (o == null) return null
                // surahId is the only required field; if it cannot be read as an Int the whole
                // widget payload is rejected, while other fields fall back to defaults.
                return QuranDaily(
                    surahId = wcAsInt(wcRaw(o, "surahId")) ?: return null,
                    surahName = wcString(o, "surahName") ?: "",
                    surahEnglish = wcString(o, "surahEnglish") ?: "",
                    firstVerse = wcAsInt(wcRaw(o, "firstVerse")) ?: 1,
                    lastVerse = wcAsInt(wcRaw(o, "lastVerse")) ?: 1,
                    text = wcString(o, "text") ?: "",
                    minutes = wcAsInt(wcRaw(o, "minutes")) ?: 0,
                    dateKey = wcString(o, "dateKey") ?: "",
                    locale = wcString(o, "locale") ?: "en",
                    error = wcString(o, "error"),
                )
            }

            /**
             * Unlike the other parse methods, runCatching turns any exception into null, not just
             * JSONException; null input returns null without parsing.
             */
            fun parse(json: String?): QuranDaily? = runCatching { fromJson(JSONObject(json ?: return null)) }.getOrNull()
        }
    }

    // ══ Tasbih ═══════════════════════════════════════════════════════════════
    /**
     * A queued tasbih action with its timestamp, stored as compact JSON
     * under the short keys "a", "t" and "n".
     */
    data class TasbihQueueEntry(
        val a: TasbihAction,
        val t: Long,
        /** Optional count; left out of the JSON when null. */
        val n: Long? = null,
    ) {
        fun toJson() = JSONObject().apply {
            put("a", a.wire)
            put("t", t)
            n?.let { put("n", it) }
        }

        companion object {
            fun fromJson(o: JSONObject?): TasbihQueueEntry? {
                if (o == null) return null
                // Both the action and the timestamp are required; n stays null when absent.
                return TasbihQueueEntry(
                    a = TasbihAction.fromWire(wcString(o, "a")) ?: return null,
                    t = wcAsLongTruncated(wcRaw(o, "t")) ?: return null,
                    n = wcAsLong(wcRaw(o, "n")),
                )
            }

            /**
             * Null or empty input returns null before JSONObject is built; only JSONException is
             * caught, so other exceptions propagate.
             */
            fun parse(json: String?): TasbihQueueEntry? {
                if (json.isNullOrEmpty()) return null
                return try {
                    fromJson(JSONObject(json))
                } catch (e: JSONException) {
                    null
                }
            }
        }
    }

    // ══ Worship tracker widget ═══════════════════════════════════════════════
    data class Today(
        val dateKey: String,
        val logged: Int = 0,
        val loggable: Int = 0,
        val owed: Int = 0,
        val prayers: List<TodayPrayer> = emptyList(),
    ) {
        fun toJson() = JSONObject().apply {
            put("dateKey", dateKey)
            put("logged", logged)
            put("loggable", loggable)
            put("owed", owed)
            put("prayers", JSONArray().also { a -> prayers.forEach { a.put(it.toJson()) } })
        }

        companion object {
            fun fromJson(o: JSONObject?): Today? {
                if (o == null) return null
                // A missing or non-array "prayers" value yields an empty list rather than failing.
                val arr = wcRaw(o, "prayers") as? JSONArray
                val list = ArrayList<TodayPrayer>(arr?.length() ?: 0)
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        // Null or non-object elements are skipped, as are prayers whose fromJson
                        // returns null, so one bad entry never drops the whole day.
                        TodayPrayer.fromJson(if (arr.isNull(i)) null else arr.opt(i) as? JSONObject)?.let { list.add(it) }
                    }
                }
                // The prayers list is built before dateKey is checked, so a missing dateKey still
                // returns null after that work.
                return Today(
                    dateKey = wcString(o, "dateKey") ?: return null,
                    logged = wcAsInt(wcRaw(o, "logged")) ?: 0,
                    loggable = wcAsInt(wcRaw(o, "loggable")) ?: 0,
                    owed = wcAsInt(wcRaw(o, "owed")) ?: 0,
                    prayers = list,
                )
            }

            fun parse(json: String?): Today? {
                if (json.isNullOrEmpty()) return null
                return try {
                    fromJson(JSONObject(json))
                } catch (e: JSONException) {
                    null
                }
            }
        }
    }

    data class TodayPrayer(
        val key: String,
        val name: String = "",
        val minutes: Int? = null,
        val status: PrayerStatus? = null,
        val due: Boolean = false,
    ) {
        fun toJson() = JSONObject().apply {
            put("key", key)
            put("name", name)
            // minutes and status are written only when set, so fromJson restores them as null; due
            // is always written.
            minutes?.let { put("minutes", it) }
            status?.let { put("status", it.wire) }
            put("due", due)
        }

        companion object {
            fun fromJson(o: JSONObject?): TodayPrayer? {
                if (o == null) return null
                return TodayPrayer(
                    key = wcString(o, "key") ?: return null,
                    name = wcString(o, "name") ?: "",
                    minutes = wcAsInt(wcRaw(o, "minutes")),
                    status = PrayerStatus.fromWire(wcString(o, "status")),
                    due = wcBool(o, "due") ?: false,
                )
            }

            fun parse(json: String?): TodayPrayer? {
                if (json.isNullOrEmpty()) return null
                return try {
                    fromJson(JSONObject(json))
                } catch (e: JSONException) {
                    null
                }
            }
        }
    }
}
