package com.dorvatro.contract

import org.json.JSONException
import org.json.JSONObject

/**
 * Shared key schema + JSON shapes for native widgets and settings UI.
 */
object WidgetContract {

    data class Khatmah(
        val day: Int = 1,
        val targetDays: Int = 0,
        val pagesToday: Int = 0,
        val doneToday: Int = 0,
        val behindBy: Int = 0,
        val daysLeft: Int = 0,
        val skipped: Int = 0,
    ) {
        /**
         * Keys here must match the ones fromJson reads, or a written value reads back as its
         * default.
         */
        fun toJson(): JSONObject =
            JSONObject().apply {
                put("day", day)
                put("targetDays", targetDays)
                put("pagesToday", pagesToday)
                put("doneToday", doneToday)
                put("behindBy", behindBy)
                put("daysLeft", daysLeft)
                put("skipped", skipped)
            }

        companion object {
            /** Returns null if the blob is missing or corrupt. */
            fun parse(json: String?): Khatmah? {
                if (json.isNullOrEmpty()) return null
                // Only JSONException is caught, so text that is not a JSON object yields null;
                // other exceptions still propagate.
                return try {
                    fromJson(JSONObject(json))
                } catch (_: JSONException) {
                    null
                }
            }

            fun fromJson(o: JSONObject?): Khatmah? {
                if (o == null) return null
                // Any field for which wcAsInt gives null falls back to the constructor default
                // (day 1, the rest 0), so an incomplete blob still parses.
                return Khatmah(
                    day = wcAsInt(wcRaw(o, "day")) ?: 1,
                    targetDays = wcAsInt(wcRaw(o, "targetDays")) ?: 0,
                    pagesToday = wcAsInt(wcRaw(o, "pagesToday")) ?: 0,
                    doneToday = wcAsInt(wcRaw(o, "doneToday")) ?: 0,
                    behindBy = wcAsInt(wcRaw(o, "behindBy")) ?: 0,
                    daysLeft = wcAsInt(wcRaw(o, "daysLeft")) ?: 0,
                    skipped = wcAsInt(wcRaw(o, "skipped")) ?: 0,
                )
            }
        }
    }

    data class Hijri(
        val dateKey: String = "",
        val day: Int,
        val month: Int,
        val year: Int,
        val monthName: String = "",
        val label: String = "",
        val nextMonthName: String = "",
        val nextMonthInDays: Int = 0,
    ) {
        fun toJson(): JSONObject =
            JSONObject().apply {
                put("dateKey", dateKey)
                put("day", day)
                put("month", month)
                put("year", year)
                put("monthName", monthName)
                put("label", label)
                put("nextMonthName", nextMonthName)
                put("nextMonthInDays", nextMonthInDays)
            }

        companion object {
            /** null if the blob is missing or corrupt, or lacks day, month or year. */
            fun parse(json: String?): Hijri? {
                if (json.isNullOrEmpty()) return null
                return try {
                    fromJson(JSONObject(json))
                } catch (_: JSONException) {
                    null
                }
            }

            fun fromJson(o: JSONObject?): Hijri? {
                if (o == null) return null
                // Day, month and year are required: if wcAsInt gives null for any of them, the
                // early return makes fromJson return null instead of building a partial date.
                return Hijri(
                    dateKey = wcString(o, "dateKey") ?: "",
                    day = wcAsInt(wcRaw(o, "day")) ?: return null,
                    month = wcAsInt(wcRaw(o, "month")) ?: return null,
                    year = wcAsInt(wcRaw(o, "year")) ?: return null,
                    monthName = wcString(o, "monthName") ?: "",
                    label = wcString(o, "label") ?: "",
                    nextMonthName = wcString(o, "nextMonthName") ?: "",
                    nextMonthInDays = wcAsInt(wcRaw(o, "nextMonthInDays")) ?: 0,
                )
            }
        }
    }

    data class DayText(
        val dateKey: String,
        val text: String = "",
    ) {
        fun toJson(): JSONObject =
            JSONObject().apply {
                put("dateKey", dateKey)
                put("text", text)
            }

        companion object {
            fun parse(json: String?): DayText? {
                if (json.isNullOrEmpty()) return null
                return try {
                    fromJson(JSONObject(json))
                } catch (_: JSONException) {
                    null
                }
            }

            fun fromJson(o: JSONObject?): DayText? {
                if (o == null) return null
                // A blob without dateKey is dropped, since the text cannot be tied to a day.
                val key = wcString(o, "dateKey") ?: return null
                return DayText(dateKey = key, text = wcString(o, "text") ?: "")
            }
        }
    }

    // Eid kind, stored and read by its wire name.
    enum class Eid(val wire: String) {
        /**
         * The wire strings are what gets stored, so renaming one makes values already saved read
         * back as null.
         */
        FITR("fitr"),
        ADHA("adha");

        companion object {
            /**
             * A null or unknown string gives null rather than throwing.
             */
            fun fromWire(s: String?): Eid? = entries.find { it.wire == s }
        }
    }
}
