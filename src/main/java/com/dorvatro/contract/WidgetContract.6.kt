package com.dorvatro.contract

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object WidgetContract {

    /**
     * Practice snapshot for the widget. Numbers are camelCase; unknown fields
     * are skipped by [fromJson].
     */
    data class Practice(
        val streak: Int = 0,
        val bestStreak: Int = 0,
        val loggedToday: Int = 0,
        val owed: Int = 0,
        val sunnahRate: Double? = null,
        val fastsThisMonth: Int = 0,
        val days: List<PracticeDay> = emptyList(),
        val since: String? = null,
    ) {
        fun toJson(): JSONObject = JSONObject().apply {
            put("streak", streak)
            put("bestStreak", bestStreak)
            put("loggedToday", loggedToday)
            put("owed", owed)
            // A null rate leaves the key out instead of writing a placeholder value.
            sunnahRate?.let { put("sunnahRate", it) }
            put("fastsThisMonth", fastsThisMonth)
            val arr = JSONArray()
            for (day in days) arr.put(day.toJson())
            put("days", arr)
            since?.let { put("since", it) }
        }

        companion object {
            fun fromJson(o: JSONObject?): Practice? {
                if (o == null) return null
                // A "days" value that is not a JSONArray leaves days empty.
                val array = o.wcRaw("days") as? JSONArray
                // Any count for which wcAsInt gives null falls back to 0, matching the constructor
                // defaults.
                return Practice(
                    streak = wcAsInt(o.wcRaw("streak")) ?: 0,
                    bestStreak = wcAsInt(o.wcRaw("bestStreak")) ?: 0,
                    loggedToday = wcAsInt(o.wcRaw("loggedToday")) ?: 0,
                    owed = wcAsInt(o.wcRaw("owed")) ?: 0,
                    sunnahRate = (o.wcRaw("sunnahRate") as? Number)?.toDouble(),
                    fastsThisMonth = wcAsInt(o.wcRaw("fastsThisMonth")) ?: 0,
                    days = array?.let { a ->
                        (0 until a.length()).mapNotNull {
                            // Entries that are not objects, or that lack "d", come back null here
                            // and are dropped by mapNotNull rather than failing the whole
                            // snapshot.
                            PracticeDay.fromJson(
                                a.opt(it) as? JSONObject,
                            )
                        }
                    }.orEmpty(),
                    since = o.wcString("since"),
                )
            }

            /**
             * Null, empty or malformed input yields null; only JSONException is caught.
             */
            fun parse(json: String?): Practice? = try {
                if (json.isNullOrEmpty()) null else fromJson(JSONObject(json))
            } catch (_: JSONException) {
                null
            }
        }
    }

    data class PracticeDay(
        val d: String,
        val kw: Int = 0,
        val l: Int = 0,
        val m: Boolean = false,
        val f: Boolean = false,
        val s: Int = 0,
    ) {
        fun toJson(): JSONObject = JSONObject().apply {
            put("d", d)
            put("kw", kw)
            put("l", l)
            put("m", m)
            put("f", f)
            put("s", s)
        }

        companion object {
            fun fromJson(o: JSONObject?): PracticeDay? {
                if (o == null) return null
                // "d" is the one required field; without it the whole day is null.
                return PracticeDay(
                    d = o.wcString("d") ?: return null,
                    kw = wcAsInt(o.wcRaw("kw")) ?: 0,
                    l = wcAsInt(o.wcRaw("l")) ?: 0,
                    m = o.wcBool("m") ?: false,
                    f = o.wcBool("f") ?: false,
                    s = wcAsInt(o.wcRaw("s")) ?: 0,
                )
            }

            fun parse(json: String?): PracticeDay? = try {
                if (json.isNullOrEmpty()) null else fromJson(JSONObject(json))
            } catch (_: JSONException) {
                null
            }
        }
    }

    /**
     * Per-prayer status. The payload carries the wire string; [fromWire] maps it
     * back, returning null for anything outside this set.
     */
    enum class PrayerStatus(val wire: String) {
        /**
         * These wire strings are what payloads carry; changing one makes fromWire return null for
         * data already written with the old string.
         */
        ON_TIME("on-time"),
        LATE("late"),
        MISSED("missed"),
        QADHA("qadha"),
        ;

        companion object {
            /**
             * Exact, case-sensitive match; null or unknown strings give null.
             */
            fun fromWire(s: String?): PrayerStatus? = entries.firstOrNull { it.wire == s }
        }
    }

    /**
     * Reader mode, serialized by its wire string.
     */
    enum class ReaderMode(val wire: String) {
        MUSHAF("mushaf"),
        TRANSLATION("translation"),
        ;

        companion object {
            fun fromWire(s: String?): ReaderMode? = entries.firstOrNull { it.wire == s }
        }
    }
}
