package com.dorvatro.contract

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WidgetContract {

    data class LiveActivity(
        val schemaVersion: Int,
        val language: String = "",
        val clock: Clock = Clock(),
        val days: List<Day>,
        val hijri: List<DayText> = emptyList(),
        val alertModes: List<AlertMode> = emptyList(),
        val appearance: LiveActivityAppearance = LiveActivityAppearance(),
        val android: LiveActivityAndroid = LiveActivityAndroid(),
        val words: LiveActivityWords = LiveActivityWords(),
    ) {
        @Throws(JSONException::class)
        fun toJson(): JSONObject = JSONObject().apply {
            put("schemaVersion", schemaVersion)
            put("language", language)
            put("clock", clock.toJson())
            put("days", JSONArray().apply { days.forEach { put(it.toJson()) } })
            put("hijri", JSONArray().apply { hijri.forEach { put(it.toJson()) } })
            put("alertModes", JSONArray().apply { alertModes.forEach { put(it.toJson()) } })
            put("appearance", appearance.toJson())
            put("android", android.toJson())
            put("words", words.toJson())
        }

        companion object {
            fun fromJson(o: JSONObject?): LiveActivity? {
                if (o == null) return null
                // schemaVersion is required: if it is absent or cannot be read as an Int, the
                // whole payload is rejected.
                val schemaVersion = wcAsInt(wcRaw(o, "schemaVersion")) ?: return null
                val language = wcString(o, "language") ?: ""
                // Nested objects that are missing or fail to decode fall back to their defaults,
                // so they never reject the payload.
                val clock = Clock.fromJson(wcRaw(o, "clock") as? JSONObject) ?: Clock()
                // "days" is required: a missing or non-array value rejects the whole payload.
                // Entries that fail to decode are skipped.
                val days = (wcRaw(o, "days") as? JSONArray)?.let { array ->
                    val list = ArrayList<Day>(array.length())
                    for (i in 0 until array.length()) {
                        // Null and non-object entries become null here and are skipped, so one bad
                        // entry never fails the list.
                        val item = if (array.isNull(i)) null else array.opt(i)
                        Day.fromJson(item as? JSONObject)?.let { list.add(it) }
                    }
                    list
                } ?: return null
                // hijri and alertModes are optional: a missing or non-array value gives an empty
                // list instead of rejecting the payload.
                val hijri = (wcRaw(o, "hijri") as? JSONArray)?.let { array ->
                    val list = ArrayList<DayText>(array.length())
                    for (i in 0 until array.length()) {
                        val item = if (array.isNull(i)) null else array.opt(i)
                        DayText.fromJson(item as? JSONObject)?.let { list.add(it) }
                    }
                    list
                } ?: emptyList()
                val alertModes = (wcRaw(o, "alertModes") as? JSONArray)?.let { array ->
                    val list = ArrayList<AlertMode>(array.length())
                    for (i in 0 until array.length()) {
                        val item = if (array.isNull(i)) null else array.opt(i)
                        AlertMode.fromJson(item as? JSONObject)?.let { list.add(it) }
                    }
                    list
                } ?: emptyList()
                val appearance = LiveActivityAppearance.fromJson(wcRaw(o, "appearance") as? JSONObject)
                    ?: LiveActivityAppearance()
                val android = LiveActivityAndroid.fromJson(wcRaw(o, "android") as? JSONObject)
                    ?: LiveActivityAndroid()
                val words = LiveActivityWords.fromJson(wcRaw(o, "words") as? JSONObject)
                    ?: LiveActivityWords()
                return LiveActivity(
                    schemaVersion = schemaVersion,
                    language = language,
                    clock = clock,
                    days = days,
                    hijri = hijri,
                    alertModes = alertModes,
                    appearance = appearance,
                    android = android,
                    words = words,
                )
            }

            /**
             * Null, empty or malformed text returns null instead of throwing. Only JSONException
             * is caught.
             */
            fun parse(json: String?): LiveActivity? = try {
                if (json.isNullOrEmpty()) null else fromJson(JSONObject(json))
            } catch (e: JSONException) {
                null
            }
        }
    }

    data class LiveActivityAndroid(
        val alertActionEnabled: Boolean = false,
        val aodActionEnabled: Boolean = true,
        val adhanChannelId: String = "prayer-times-default",
        val adhanSoundId: String = "default",
        val defaultChannelId: String = "prayer-times-default",
    ) {
        @Throws(JSONException::class)
        fun toJson(): JSONObject = JSONObject().apply {
            put("alertActionEnabled", alertActionEnabled)
            put("aodActionEnabled", aodActionEnabled)
            put("adhanChannelId", adhanChannelId)
            put("adhanSoundId", adhanSoundId)
            put("defaultChannelId", defaultChannelId)
        }

        companion object {
            /**
             * Returns null only for null input. An object with no known keys still decodes, with
             * every field at its default.
             */
            fun fromJson(o: JSONObject?): LiveActivityAndroid? {
                if (o == null) return null
                return LiveActivityAndroid(
                    alertActionEnabled = wcBool(o, "alertActionEnabled") ?: false,
                    aodActionEnabled = wcBool(o, "aodActionEnabled") ?: true,
                    adhanChannelId = wcString(o, "adhanChannelId") ?: "prayer-times-default",
                    adhanSoundId = wcString(o, "adhanSoundId") ?: "default",
                    defaultChannelId = wcString(o, "defaultChannelId") ?: "prayer-times-default",
                )
            }

            fun parse(json: String?): LiveActivityAndroid? = try {
                if (json.isNullOrEmpty()) null else fromJson(JSONObject(json))
            } catch (e: JSONException) {
                null
            }
        }
    }
}
