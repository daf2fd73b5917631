/*
 * Defines the JSON wire shapes shared by the settings UI and the native widgets. Each data class
 * pairs a toJson writer with a fromJson reader, and most also have a parse entry point that turns
 * a raw string into a model or null. Readers never throw for a bad shape: parse catches
 * JSONException from the JSONObject constructor, and fromJson pulls each key through the wc*
 * helpers at the bottom. Those helpers reject wrong types, JSON null and non-integral numbers,
 * after which the reader either uses a default or returns null for a required key. Composite
 * readers such as Payload and LiveActivity call the nested readers, replace bad optional groups
 * with defaults or null, and skip bad list elements instead of failing.
 */
package com.dorvatro.contract

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.floor

/**
 * Shared key schema + JSON shapes for native widgets and settings UI.
 */
object WidgetContract {
  /**
   * The readers in this object accept any schemaVersion that decodes to an Int and never compare
   * it with this constant.
   */
  const val VERSION = 2

  /** Shared list reader: elements the reader rejects are skipped; malformed JSON yields null. */
  fun <T> readList(json: String?, element: (JSONObject?) -> T?): List<T>? {
    // The null check sits inside the try so the whole expression yields either the array or an
    // early return; a null string returns null before the JSONArray constructor runs.
    val a = try {
      if (json == null) return null
      // Throws JSONException for text that is not a JSON array, such as an object literal or an
      // empty string, and the catch below maps that to null.
      JSONArray(json)
    } catch (_: JSONException) {
      return null
    }
    // Sized to the input length as an upper bound; the result can be shorter because rejected
    // elements are dropped.
    val out = ArrayList<T>(a.length())
    for (i in 0 until a.length()) {
      // optJSONObject gives null for JSON null, numbers, strings and nested arrays, so the reader
      // sees null for those. An element is kept only when the reader returns non-null, so [{...},
      // 5, {...}] with a reader that accepts both objects yields two items.
      element(a.optJSONObject(i))?.let { out.add(it) }
    }
    // An empty array yields an empty list rather than null, so callers can tell no items apart
    // from unreadable input.
    return out
  }

  /** Alert key with its delivery mode. */
  data class AlertMode(val key: String, val mode: AlertModeKind) {
    /**
     * The enum is written through its wire string, the same form fromWire accepts, so toJson
     * followed by fromJson rebuilds an equal value.
     */
    fun toJson(): JSONObject = JSONObject().apply { put("key", key); put("mode", mode.wire) }
    companion object {
      fun fromJson(o: JSONObject?): AlertMode? {
        if (o == null) return null
        // wcString accepts only a JSON string, so a number or boolean under key rejects the entry.
        val key = wcString(o, "key") ?: return null
        // Both fields are required: a missing mode, or one outside adhan, notification and silent,
        // makes the whole entry null instead of taking a default.
        val mode = AlertModeKind.fromWire(wcString(o, "mode")) ?: return null
        return AlertMode(key, mode)
      }
      fun parse(json: String?): AlertMode? {
        // Null or empty input returns null without parsing. Text that is not a JSON object throws
        // JSONException inside the try and also becomes null.
        return try { if (json.isNullOrEmpty()) null else fromJson(JSONObject(json)) } catch (_: JSONException) { null }
      }
    }
  }

  enum class AlertModeKind(val wire: String) {
    ADHAN("adhan"), NOTIFICATION("notification"), SILENT("silent");
    /**
     * Exact, case-sensitive match on the wire string, so "Adhan" or null gives null.
     */
    companion object { fun fromWire(s: String?): AlertModeKind? = entries.firstOrNull { it.wire == s } }
  }

  /** Clock format payload. */
  data class Clock(
    val hour12: Boolean = false,
    val am: String = "AM",
    val pm: String = "PM",
    val periodFirst: Boolean = false,
  ) {
    fun toJson(): JSONObject = JSONObject().apply {
      // All four fields are always written, so a round trip never depends on the defaults.
      put("hour12", hour12); put("am", am); put("pm", pm); put("periodFirst", periodFirst)
    }
    companion object {
      /**
       * Every field has a default, so any non-null object, even {}, decodes to a Clock. A
       * wrong-typed field such as "hour12": "true" falls back to its default instead of failing.
       */
      fun fromJson(o: JSONObject?): Clock? {
        if (o == null) return null
        val hour12 = wcBool(o, "hour12") ?: false
        return Clock(
          hour12 = hour12,
          am = wcString(o, "am") ?: "AM",
          pm = wcString(o, "pm") ?: "PM",
          periodFirst = wcBool(o, "periodFirst") ?: false,
        )
      }
      fun parse(json: String?): Clock? {
        return try { if (json.isNullOrEmpty()) null else fromJson(JSONObject(json)) } catch (_: JSONException) { null }
      }
    }
  }

  /**
   * One day of widget data.
   *
   * Parsing drops rows that fail to parse; a missing [prayers] array rejects the whole day.
   */
  data class Day(
    val dateKey: String,
    /** This date's UTC offset in minutes; null when omitted. */
    val utcOffsetMinutes: Int? = null,
    /** Date label; empty when the payload omits it. */
    val label: String = "",
    val prayers: List<Row>,
    val sunrise: Row? = null,
    val extras: List<Row> = emptyList(),
    val estimated: Boolean = false,
  ) {
    /**
     * The optional utcOffsetMinutes and sunrise are omitted when null, while the label and both
     * lists are always written; this matches fromJson, which reads an absent key as null or empty.
     */
    fun toJson(): JSONObject = JSONObject().apply {
      put("dateKey", dateKey)
      utcOffsetMinutes?.let { put("utcOffsetMinutes", it) }
      put("label", label)
      // prayers is written as an array even when empty, so this output always passes the
      // required-array check in fromJson.
      put("prayers", JSONArray().apply { prayers.forEach { put(it.toJson()) } })
      sunrise?.let { put("sunrise", it.toJson()) }
      put("extras", JSONArray().apply { extras.forEach { put(it.toJson()) } })
      put("estimated", estimated)
    }

    companion object {
      /**
       * Returns null only when the value is not an array. Null elements, non-object elements and
       * rows without a string key are dropped, so [null, {"key":"k"}, 3] yields one row.
       */
      private fun parseRows(raw: Any?): List<Row>? {
        if (raw !is JSONArray) return null
        val out = ArrayList<Row>(raw.length())
        for (i in 0 until raw.length()) {
          // isNull is checked first so JSON null becomes a null argument; the cast covers every
          // other non-object element.
          Row.fromJson(if (raw.isNull(i)) null else raw.opt(i) as? JSONObject)?.let { out.add(it) }
        }
        return out
      }

      /** A missing [prayers] array rejects the whole day; rows that fail to parse are skipped. */
      fun fromJson(o: JSONObject?): Day? {
        if (o == null) return null
        // dateKey is required and must be a JSON string; without it the day is rejected.
        val dateKey = wcString(o, "dateKey") ?: return null
        // An offset that is fractional, outside Int range or a string decodes to null without
        // rejecting the day; 330 and 330.0 both give 330.
        val utcOffset = wcAsInt(wcRaw(o, "utcOffsetMinutes"))
        val label = wcString(o, "label") ?: ""
        // A missing or non-array prayers rejects the day, unlike extras. An empty array is
        // accepted and gives a day with no prayers.
        val prayers = parseRows(wcRaw(o, "prayers")) ?: return null
        // A sunrise that is absent, not an object or has no key decodes to null, and the day is
        // still kept.
        val sunrise = Row.fromJson(wcRaw(o, "sunrise") as? JSONObject)
        // An absent or non-array extras becomes an empty list.
        val extras = parseRows(wcRaw(o, "extras")) ?: emptyList()
        val estimated = wcBool(o, "estimated") ?: false
        return Day(dateKey, utcOffset, label, prayers, sunrise, extras, estimated)
      }

      fun parse(json: String?): Day? {
        // Returns null both for a day that fromJson rejects and for unreadable text, so callers
        // cannot tell the two cases apart.
        return try { if (json.isNullOrEmpty()) null else fromJson(JSONObject(json)) } catch (_: JSONException) { null }
      }
    }
  }

    /**
     * Every field has a default, day at 1 and the rest at 0, so fromJson accepts any object and
     * only parse can yield null.
     */
    data class Khatmah(
        val day: Int = 1,
        val targetDays: Int = 0,
        val pagesToday: Int = 0,
        val doneToday: Int = 0,
        val behindBy: Int = 0,
        val daysLeft: Int = 0,
        val skipped: Int = 0,
    ) {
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
                // Empty text is treated as missing before parsing, so it never reaches the
                // JSONObject constructor.
                if (json.isNullOrEmpty()) return null
                return try {
                    fromJson(JSONObject(json))
                } catch (_: JSONException) {
                    null
                }
            }

            /**
             * Never returns null for a non-null object: each missing or non-integral field takes
             * its default, so {"day": 2.5} yields day 1.
             */
            fun fromJson(o: JSONObject?): Khatmah? {
                if (o == null) return null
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

    /**
     * day, month and year have no defaults and must be supplied; the strings default to empty and
     * nextMonthInDays to 0.
     */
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
                // Arguments are evaluated top to bottom, and each ?: return null leaves fromJson
                // before the constructor runs. A missing year therefore rejects the whole value
                // even when day and month were read.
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

    /**
     * A date key paired with free text; only the key is required.
     */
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
                // A missing or non-string dateKey rejects the entry, while text falls back to
                // empty.
                val key = wcString(o, "dateKey") ?: return null
                return DayText(dateKey = key, text = wcString(o, "text") ?: "")
            }
        }
    }

    // Eid kind, stored and read by its wire name.
    enum class Eid(val wire: String) {
        FITR("fitr"),
        ADHA("adha");

        companion object {
            /**
             * An unknown or null wire string gives null, which Seasonal keeps as no Eid.
             */
            fun fromWire(s: String?): Eid? = entries.find { it.wire == s }
        }
    }

    /**
     * Unlike Payload, hijri here is a list of DayText entries rather than Hijri values. The
     * appearance, android and words groups are never null, because fromJson replaces an absent or
     * non-object group with defaults.
     */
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
            // Each list is written as an array even when empty, so the required days array is
            // always present after a round trip.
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
                // schemaVersion must be a whole number in Int range; "2" as a string, or 2.5,
                // rejects the payload.
                val schemaVersion = wcAsInt(wcRaw(o, "schemaVersion")) ?: return null
                val language = wcString(o, "language") ?: ""
                // Clock.fromJson accepts any object, so the Clock() fallback applies only when
                // clock is absent or not an object.
                val clock = Clock.fromJson(wcRaw(o, "clock") as? JSONObject) ?: Clock()
                // "days" is required: a missing or non-array value rejects the whole payload.
                // Entries that fail to decode are skipped.
                val days = (wcRaw(o, "days") as? JSONArray)?.let { array ->
                    val list = ArrayList<Day>(array.length())
                    for (i in 0 until array.length()) {
                        // JSON null is mapped to null up front and non-object elements fail the
                        // cast; both are then skipped.
                        val item = if (array.isNull(i)) null else array.opt(i)
                        Day.fromJson(item as? JSONObject)?.let { list.add(it) }
                    }
                    list
                } ?: return null
                // Optional: an absent or non-array hijri becomes an empty list, and entries
                // without a string dateKey are dropped.
                val hijri = (wcRaw(o, "hijri") as? JSONArray)?.let { array ->
                    val list = ArrayList<DayText>(array.length())
                    for (i in 0 until array.length()) {
                        val item = if (array.isNull(i)) null else array.opt(i)
                        DayText.fromJson(item as? JSONObject)?.let { list.add(it) }
                    }
                    list
                } ?: emptyList()
                // Entries with an unknown mode or a missing key are dropped, so the list can be
                // shorter than the input.
                val alertModes = (wcRaw(o, "alertModes") as? JSONArray)?.let { array ->
                    val list = ArrayList<AlertMode>(array.length())
                    for (i in 0 until array.length()) {
                        val item = if (array.isNull(i)) null else array.opt(i)
                        AlertMode.fromJson(item as? JSONObject)?.let { list.add(it) }
                    }
                    list
                } ?: emptyList()
                // A missing group is replaced by defaults, never by null, so consumers always get
                // a full appearance; android and words below follow the same rule.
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
             * Expression-bodied form of the same null, empty and malformed-input handling used by
             * the other parse methods.
             */
            fun parse(json: String?): LiveActivity? = try {
                if (json.isNullOrEmpty()) null else fromJson(JSONObject(json))
            } catch (e: JSONException) {
                null
            }
        }
    }

    /**
     * Defaults differ per field: aodActionEnabled defaults to true and alertActionEnabled to
     * false, while both channel ids share one default string.
     */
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
            fun fromJson(o: JSONObject?): LiveActivityAndroid? {
                if (o == null) return null
                // A field of the wrong type, such as "aodActionEnabled": 0, falls back to its
                // default instead of failing, so any object decodes.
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

    /**
     * Look of the live activity panel, serialised to and from JSON. [accentHex] is a `#rrggbb`
     * accent colour.
     */
    data class LiveActivityAppearance(
        /** Hex accent colour; defaults to "#22c55e". */
        val accentHex: String = "#22c55e",
        val systemTinted: Boolean = false,
        val systemAccent: Boolean = false,
        val tinted: Boolean = false,
        /** The chosen layout variant. */
        val design: LiveActivityDesign = LiveActivityDesign.TIMELINE,
    ) {
        /**
         * design is written through its wire string, which is what LiveActivityDesign.fromWire
         * reads back.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            put("accentHex", accentHex)
            put("systemTinted", systemTinted)
            put("systemAccent", systemAccent)
            put("tinted", tinted)
            put("design", design.wire)
        }

        companion object {
            /**
             * o?.let returns null only for a null object. accentHex is not checked for format, so
             * any string is kept as given.
             */
            fun fromJson(o: JSONObject?): LiveActivityAppearance? = o?.let {
                LiveActivityAppearance(
                    accentHex = it.wcString("accentHex") ?: "#22c55e",
                    systemTinted = it.wcBool("systemTinted") ?: false,
                    systemAccent = it.wcBool("systemAccent") ?: false,
                    tinted = it.wcBool("tinted") ?: false,
                    design = LiveActivityDesign.fromWire(it.wcString("design")) ?: LiveActivityDesign.TIMELINE,
                )
            }

            fun parse(json: String?): LiveActivityAppearance? = try {
                if (json.isNullOrEmpty()) null else fromJson(JSONObject(json))
            } catch (e: JSONException) { null }
        }
    }

    /**
     * Which live activity layout to draw. An unknown wire value maps to null (the caller falls back
     * to TIMELINE).
     */
    enum class LiveActivityDesign(val wire: String) {
        TIMELINE("timeline"),
        COUNTDOWN("countdown"),
        MARKERS("markers");
        companion object {
            fun fromWire(s: String?): LiveActivityDesign? = entries.firstOrNull { it.wire == s }
        }
    }

    /**
     * Phrasing shown in the live activity panel, serialised to and from JSON. Every field defaults
     * to "" when absent.
     */
    data class LiveActivityWords(
        val fgsText: String = "",
        val alertLabelAdhan: String = "",
        val alertLabelNotification: String = "",
        val alertLabelSilent: String = "",
        val alertOnceWord: String = "",
        val aodHideLabel: String = "",
        val aodShowLabel: String = "",
        val nowWord: String = "",
        val inWord: String = "",
        val atWord: String = "",
        val atPrayerBody: String = "",
    ) {
        /**
         * All eleven strings are always written, empty ones included.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            put("fgsText", fgsText)
            put("alertLabelAdhan", alertLabelAdhan)
            put("alertLabelNotification", alertLabelNotification)
            put("alertLabelSilent", alertLabelSilent)
            put("alertOnceWord", alertOnceWord)
            put("aodHideLabel", aodHideLabel)
            put("aodShowLabel", aodShowLabel)
            put("nowWord", nowWord)
            put("inWord", inWord)
            put("atWord", atWord)
            put("atPrayerBody", atPrayerBody)
        }

        companion object {
            /**
             * Any object decodes, and a non-string value leaves that phrase empty.
             */
            fun fromJson(o: JSONObject?): LiveActivityWords? = o?.let {
                LiveActivityWords(
                    fgsText = it.wcString("fgsText") ?: "",
                    alertLabelAdhan = it.wcString("alertLabelAdhan") ?: "",
                    alertLabelNotification = it.wcString("alertLabelNotification") ?: "",
                    alertLabelSilent = it.wcString("alertLabelSilent") ?: "",
                    alertOnceWord = it.wcString("alertOnceWord") ?: "",
                    aodHideLabel = it.wcString("aodHideLabel") ?: "",
                    aodShowLabel = it.wcString("aodShowLabel") ?: "",
                    nowWord = it.wcString("nowWord") ?: "",
                    inWord = it.wcString("inWord") ?: "",
                    atWord = it.wcString("atWord") ?: "",
                    atPrayerBody = it.wcString("atPrayerBody") ?: "",
                )
            }

            fun parse(json: String?): LiveActivityWords? = try {
                if (json.isNullOrEmpty()) null else fromJson(JSONObject(json))
            } catch (e: JSONException) { null }
        }
    }

    /**
     * Payload uses this both as the constructor default and as the fallback for a missing key, so
     * the two paths agree.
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
         * The three optional strings are omitted when null, so fromJson reads them back as null
         * rather than as empty strings.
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
                // showClock goes through wcAsBool on the raw value, which has the same effect as
                // wcBool: a non-boolean gives false. Any object decodes.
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
        /**
         * meta is written as an object keyed by the same strings it was read with.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            put("mode", mode)
            put("days", JSONArray().apply { for (d in days) put(d) })
            put("meta", JSONObject().apply { for ((k, v) in meta) put(k, v.toJson()) })
        }

        companion object {
            fun fromJson(o: JSONObject?): JumuahCountdown? {
                if (o == null) return null
                val mode = wcString(o, "mode") ?: ""
                val daysArr = wcRaw(o, "days") as? JSONArray
                // Null and non-string elements of days are dropped, so ["a", 5, null] yields
                // ["a"].
                val days = daysArr?.let { arr ->
                    (0 until arr.length()).mapNotNull { idx -> if (arr.isNull(idx)) null else wcAsString(arr.opt(idx)) }
                } ?: emptyList()
                // `meta` is OPTIONAL — an absent map decodes as an empty map.
                val metaObj = wcRaw(o, "meta") as? JSONObject
                // Keys whose value is not an object are dropped. JumuahMeta.fromJson accepts any
                // object, so every object-valued key survives, and because JSON object keys are
                // unique, toMap never collapses entries.
                val meta = metaObj?.let { obj ->
                    obj.keys().asSequence().mapNotNull { key ->
                        JumuahMeta.fromJson(obj.opt(key) as? JSONObject)?.let { key to it }
                    }.toMap()
                } ?: emptyMap()
                return JumuahCountdown(mode = mode, days = days, meta = meta)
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
        /**
         * t is written as a JSON number. A whole Long passes the truncating reader unchanged, so
         * it reads back exactly.
         */
        fun toJson(): JSONObject = JSONObject().apply { put("d", d); put("p", p); put("t", t) }

        companion object {
            /** `null` if any required field is missing/invalid. */
            fun fromJson(o: JSONObject?): LogQueueEntry? {
                if (o == null) return null
                // d and p must be JSON strings; if either is missing, the entry is rejected.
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
        /** Minutes since the last adhan as the app published them; null when absent. */
        val sinceAdhanMinutes: Int? = null,
    ) {
        /**
         * Optional groups are written only when non-null, so fromJson restores them as null;
         * hijriDays is always written, possibly empty.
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
            put("hijriDays", JSONArray().apply { for (h in hijriDays) put(h.toJson()) })
            tasbih?.let { put("tasbih", it.toJson()) }
            sinceAdhanMinutes?.let { put("sinceAdhanMinutes", it) }
        }

        companion object {
            /**
             * `null` if `schemaVersion` or the `days` array is missing/invalid. Elements of `days`
             * that are null or fail to decode are skipped.
             */
            fun fromJson(o: JSONObject?): Payload? {
                if (o == null) return null
                // Same rule as LiveActivity: schemaVersion must decode to an Int or the whole
                // payload is null.
                val schemaVersion = wcAsInt(wcRaw(o, "schemaVersion")) ?: return null
                val language = wcString(o, "language") ?: ""
                val clock = Clock.fromJson(wcRaw(o, "clock") as? JSONObject) ?: Clock()
                val locationName = wcString(o, "locationName") ?: DEFAULT_LOCATION_NAME
                val daysArr = wcRaw(o, "days") as? JSONArray
                    ?: return null // REQUIRED, no default
                // mapNotNull keeps decoded days in input order; a day missing dateKey or prayers
                // is dropped rather than being fatal.
                val days = (0 until daysArr.length()).mapNotNull { idx ->
                    if (daysArr.isNull(idx)) null
                    else Day.fromJson(daysArr.opt(idx) as? JSONObject)
                }

                // Each group is null when absent or not an object. Seasonal, Practice and Reading
                // accept any object, so they are null only in those cases, while Today still
                // returns null without a dateKey.
                val seasonal = Seasonal.fromJson(wcRaw(o, "seasonal") as? JSONObject)
                val today = Today.fromJson(wcRaw(o, "today") as? JSONObject)
                val practice = Practice.fromJson(wcRaw(o, "practice") as? JSONObject)
                val reading = Reading.fromJson(wcRaw(o, "reading") as? JSONObject)
                // hijri is a single Hijri value, separate from the hijriDays list, and is null
                // when day, month or year is missing.
                val hijri = Hijri.fromJson(wcRaw(o, "hijri") as? JSONObject)

                // hijriDays: MISSING → []; undecodable elements are skipped like in `days`.
                val hijriArr = wcRaw(o, "hijriDays") as? JSONArray
                val hijriDays: List<Hijri>
                // The explicit branch keeps hijriDays a val; an absent key and an empty array both
                // end as an empty list.
                if (hijriArr == null) {
                    hijriDays = emptyList()
                } else {
                    hijriDays = (0 until hijriArr.length()).mapNotNull { idx ->
                        if (hijriArr.isNull(idx)) null
                        else Hijri.fromJson(hijriArr.opt(idx) as? JSONObject)
                    }
                }

                // Optional key; an absent or undecodable `tasbih` decodes as null.
                val tasbih = Tasbih.fromJson(wcRaw(o, "tasbih") as? JSONObject)

                // sinceAdhanMinutes is read inline, and a fractional or string value yields null,
                // the same as an absent key.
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
                    sinceAdhanMinutes = wcAsInt(wcRaw(o, "sinceAdhanMinutes")),
                )
            }

            /** Null or empty string / a JSON error / a decode failure → `null`. */
            fun parse(json: String?): Payload? {
                return try {
                    if (json.isNullOrEmpty()) null else fromJson(JSONObject(json))
                } catch (_: JSONException) {
                    null
                }
            }
        }
    }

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
        /**
         * sunnahRate and since are omitted when null, while days is always written.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            put("streak", streak)
            put("bestStreak", bestStreak)
            put("loggedToday", loggedToday)
            put("owed", owed)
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
                // days is read once up front; an absent or non-array value gives an empty list
                // through orEmpty.
                val array = o.wcRaw("days") as? JSONArray
                // Counts fall back to 0 when missing or non-integral, but sunnahRate takes any
                // JSON number as a Double. So 0.75 is kept, while "0.75" as a string gives null.
                return Practice(
                    streak = wcAsInt(o.wcRaw("streak")) ?: 0,
                    bestStreak = wcAsInt(o.wcRaw("bestStreak")) ?: 0,
                    loggedToday = wcAsInt(o.wcRaw("loggedToday")) ?: 0,
                    owed = wcAsInt(o.wcRaw("owed")) ?: 0,
                    sunnahRate = (o.wcRaw("sunnahRate") as? Number)?.toDouble(),
                    fastsThisMonth = wcAsInt(o.wcRaw("fastsThisMonth")) ?: 0,
                    days = array?.let { a ->
                        (0 until a.length()).mapNotNull {
                            // Elements that are not objects, including JSON null, or that lack a
                            // string d, are dropped.
                            PracticeDay.fromJson(
                                a.opt(it) as? JSONObject,
                            )
                        }
                    }.orEmpty(),
                    since = o.wcString("since"),
                )
            }

            fun parse(json: String?): Practice? = try {
                if (json.isNullOrEmpty()) null else fromJson(JSONObject(json))
            } catch (_: JSONException) {
                null
            }
        }
    }

    /**
     * Only d is required; the other fields default to zero or false.
     */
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
                // d is required through the early return inside the argument list, so a non-string
                // d rejects the day.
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
        ON_TIME("on-time"),
        LATE("late"),
        MISSED("missed"),
        QADHA("qadha"),
        ;

        companion object {
            /**
             * Exact match only; a status outside the four wire strings decodes to null, which
             * TodayPrayer keeps as no status.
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
            /**
             * An unknown value gives null, and Reading then uses TRANSLATION.
             */
            fun fromWire(s: String?): ReaderMode? = entries.firstOrNull { it.wire == s }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Rich values
    // ─────────────────────────────────────────────────────────────────────────

    /** Last-read snapshot. */
    data class Reading(
        val surah: Int = 1,
        val surahName: String = "",
        val ayah: Int = 1,
        val page: Int = 1,
        val juz: Int = 1,
        val pagesRead: Int = 0,
        val totalPages: Int = 604,
        val bookmarks: Int = 0,
        /** Time of the last read; null = never. */
        val lastReadAt: Long? = null,
        val mode: ReaderMode = ReaderMode.TRANSLATION,
        val khatmah: Khatmah? = null,
        val started: Boolean = false,
        /** Whether the Mushaf is downloaded on this device. */
        val downloaded: Boolean = false
    ) {
        @Throws(JSONException::class)
        fun toJson(): JSONObject = JSONObject().apply {
            put("surah", surah)
            put("surahName", surahName)
            put("ayah", ayah)
            put("page", page)
            put("juz", juz)
            put("pagesRead", pagesRead)
            put("totalPages", totalPages)
            put("bookmarks", bookmarks)
            // lastReadAt is omitted when null, so it reads back as null.
            lastReadAt?.let { put("lastReadAt", it) }
            put("mode", mode.wire)
            khatmah?.let { put("khatmah", it.toJson()) }
            put("started", started)
            put("downloaded", downloaded)
        }

        companion object {
            fun fromJson(o: JSONObject?): Reading? {
                if (o == null) return null
                // Any object decodes, and missing or bad numbers take the class defaults.
                // lastReadAt uses the strict wcAsLong, so 12.5 becomes null rather than 12.
                return Reading(
                    surah = wcAsInt(wcRaw(o, "surah")) ?: 1,
                    surahName = wcString(o, "surahName") ?: "",
                    ayah = wcAsInt(wcRaw(o, "ayah")) ?: 1,
                    page = wcAsInt(wcRaw(o, "page")) ?: 1,
                    juz = wcAsInt(wcRaw(o, "juz")) ?: 1,
                    pagesRead = wcAsInt(wcRaw(o, "pagesRead")) ?: 0,
                    totalPages = wcAsInt(wcRaw(o, "totalPages")) ?: 604,
                    bookmarks = wcAsInt(wcRaw(o, "bookmarks")) ?: 0,
                    lastReadAt = wcAsLong(wcRaw(o, "lastReadAt")),
                    mode = ReaderMode.fromWire(wcString(o, "mode")) ?: ReaderMode.TRANSLATION,
                    khatmah = Khatmah.fromJson(wcRaw(o, "khatmah") as? JSONObject),
                    started = wcBool(o, "started") ?: false,
                    downloaded = wcBool(o, "downloaded") ?: false
                )
            }

            fun parse(json: String?): Reading? = try {
                if (json.isNullOrEmpty()) null else fromJson(JSONObject(json))
            } catch (e: JSONException) {
                null
            }
        }
    }

    /**
     * key is required; minutes stays null when absent, so a missing time is distinct from 0.
     */
    data class Row(
        val key: String,
        val name: String = "",
        val abbr: String = "",
        val minutes: Int? = null
    ) {
        @Throws(JSONException::class)
        fun toJson(): JSONObject = JSONObject().apply {
            put("key", key)
            put("name", name)
            put("abbr", abbr)
            minutes?.let { put("minutes", it) }
        }

        companion object {
            fun fromJson(o: JSONObject?): Row? {
                if (o == null) return null
                // A row without a string key is rejected, which is how parseRows in Day drops bad
                // rows.
                val key = wcString(o, "key") ?: return null
                // Arguments are positional in the order key, name, abbr, minutes; a fractional
                // minutes value decodes to null.
                return Row(key, wcString(o, "name") ?: "",
                    wcString(o, "abbr") ?: "", wcAsInt(wcRaw(o, "minutes")))
            }

            fun parse(json: String?): Row? = try {
                if (json.isNullOrEmpty()) null else fromJson(JSONObject(json))
            } catch (e: JSONException) {
                null
            }
        }
    }

    /** Seasonal flags: Jumu'ah, Ramadan and the current Eid, if any. */
    data class Seasonal(
        val jumuah: Boolean = false,
        val ramadan: Boolean = false,
        val eid: Eid? = null
    ) {
        @Throws(JSONException::class)
        fun toJson(): JSONObject = JSONObject().apply {
            put("jumuah", jumuah)
            put("ramadan", ramadan)
            // eid is omitted when null, and fromJson then reads it back as null.
            eid?.let { put("eid", it.wire) }
        }

        companion object {
            fun fromJson(o: JSONObject?): Seasonal? {
                if (o == null) return null
                // An eid string other than fitr or adha becomes null instead of rejecting the
                // whole value.
                return Seasonal(
                    jumuah = wcBool(o, "jumuah") ?: false,
                    ramadan = wcBool(o, "ramadan") ?: false,
                    eid = Eid.fromWire(wcString(o, "eid"))
                )
            }

            fun parse(json: String?): Seasonal? = try {
                if (json.isNullOrEmpty()) null else fromJson(JSONObject(json))
            } catch (e: JSONException) {
                null
            }
        }
    }

    /**
     * Tasbih entry of the widget contract: the active preset projected for the widget.
     *
     * WIRE: presetId/label/arabic (string, optional via [wcString], absent→""); count/target/index/total
     * (int, optional via [wcAsInt], absent→0); unbounded (bool, optional via [wcBool], absent→false); the
     * parallel arrays `counts`/`labels`/`targets`/`unboundedFlags` (entries of the wrong type are skipped,
     * absent→empty) plus todayTotal/todayRounds (int, absent→0).
     */
    data class Tasbih(
        val presetId: String = "", val label: String = "", val arabic: String = "",
        val count: Int = 0, val target: Int = 0, val unbounded: Boolean = false,
        val index: Int = 0, val total: Int = 0,
        val counts: List<Int> = emptyList(), val labels: List<String> = emptyList(),
        val targets: List<Int> = emptyList(), val unboundedFlags: List<Boolean> = emptyList(),
        val todayTotal: Int = 0, val todayRounds: Int = 0,
    ) {
        /**
         * All four lists are written as arrays even when empty, so the parallel arrays always
         * appear in the output.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            put("presetId", presetId); put("label", label); put("arabic", arabic)
            put("count", count); put("target", target); put("unbounded", unbounded)
            put("index", index); put("total", total)
            put("counts", JSONArray().also { a -> counts.forEach { a.put(it) } })
            put("labels", JSONArray().also { a -> labels.forEach { a.put(it) } })
            put("targets", JSONArray().also { a -> targets.forEach { a.put(it) } })
            put("unboundedFlags", JSONArray().also { a -> unboundedFlags.forEach { a.put(it) } })
            put("todayTotal", todayTotal); put("todayRounds", todayRounds)
        }
        companion object {
            fun fromJson(o: JSONObject?): Tasbih? {
                if (o == null) return null
                // Local reader for integer arrays: it keeps whole numbers in Int range, so 3.0 is
                // kept and 3.5 is dropped.
                fun ints(k: String) = (o.wcRaw(k) as? JSONArray)
                    ?.let { a -> (0 until a.length()).mapNotNull { wcAsInt(if (a.isNull(it)) null else a.opt(it)) } }.orEmpty()
                // strs and bools keep only exact JSON strings and booleans. Each skipped element
                // moves later ones down, so the lists line up by index only when every element has
                // the expected type.
                fun strs(k: String) = (o.wcRaw(k) as? JSONArray)
                    ?.let { a -> (0 until a.length()).mapNotNull { (if (a.isNull(it)) null else a.opt(it)) as? String } }.orEmpty()
                fun bools(k: String) = (o.wcRaw(k) as? JSONArray)
                    ?.let { a -> (0 until a.length()).mapNotNull { (if (a.isNull(it)) null else a.opt(it)) as? Boolean } }.orEmpty()
                // Any object decodes; scalar fields fall back to empty strings, zero or false.
                return Tasbih(
                    presetId = o.wcString("presetId").orEmpty(), label = o.wcString("label").orEmpty(),
                    arabic = o.wcString("arabic").orEmpty(),
                    count = wcAsInt(o.wcRaw("count")) ?: 0, target = wcAsInt(o.wcRaw("target")) ?: 0,
                    unbounded = o.wcBool("unbounded") ?: false,
                    index = wcAsInt(o.wcRaw("index")) ?: 0, total = wcAsInt(o.wcRaw("total")) ?: 0,
                    counts = ints("counts"), labels = strs("labels"), targets = ints("targets"),
                    unboundedFlags = bools("unboundedFlags"),
                    todayTotal = wcAsInt(o.wcRaw("todayTotal")) ?: 0,
                    todayRounds = wcAsInt(o.wcRaw("todayRounds")) ?: 0,
                )
            }
            /**
             * Same contract as the other parse methods, with the empty check written the other way
             * round.
             */
            fun parse(json: String?): Tasbih? = try { if (!json.isNullOrEmpty()) fromJson(JSONObject(json)) else null } catch (e: JSONException) { null }
        }
    }

    // Wire markers for the widget's tasbih counter actions. The wire string is a stable marker,
    // decoupled from the Kotlin entry name.
    enum class TasbihAction(val wire: String) { INC("inc"), RESET("reset"), NEXT("next");
        /**
         * Exact match on the wire string; TasbihQueueEntry rejects an entry whose action maps to
         * null.
         */
        companion object { fun fromWire(s: String?) = entries.firstOrNull { it.wire == s } } }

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
        /**
         * error is written only when non-null; every other field is always present.
         */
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
            error?.let { put("error", it) }
        }

        companion object {
            fun fromJson(o: JSONObject?): QuranDaily? {
                if (o == null) return null
                // surahId is the only required field; firstVerse and lastVerse default to 1 and
                // locale to "en" when missing.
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
             * A null string leaves through the non-local return before parsing. Any exception,
             * including JSONException for empty or malformed text, is caught by runCatching and
             * becomes null.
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
        /**
         * n is omitted when null, so it reads back as null.
         */
        fun toJson() = JSONObject().apply {
            put("a", a.wire)
            put("t", t)
            n?.let { put("n", it) }
        }

        companion object {
            fun fromJson(o: JSONObject?): TasbihQueueEntry? {
                if (o == null) return null
                // a and t are required: an unknown action, or a t that cannot be truncated to a
                // Long, rejects the entry. n uses the strict reader, so 4.5 gives null but the
                // entry is kept.
                return TasbihQueueEntry(
                    a = TasbihAction.fromWire(wcString(o, "a")) ?: return null,
                    t = wcAsLongTruncated(wcRaw(o, "t")) ?: return null,
                    n = wcAsLong(wcRaw(o, "n")),
                )
            }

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
        /**
         * prayers is always written, possibly as an empty array.
         */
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
                // An absent or non-array prayers yields an empty list; null, non-object and
                // keyless elements are dropped.
                val arr = wcRaw(o, "prayers") as? JSONArray
                val list = ArrayList<TodayPrayer>(arr?.length() ?: 0)
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        TodayPrayer.fromJson(if (arr.isNull(i)) null else arr.opt(i) as? JSONObject)?.let { list.add(it) }
                    }
                }
                // The list is built before dateKey is checked, but the ?: return null inside the
                // arguments still makes the whole value null when dateKey is missing.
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
        /**
         * minutes and status are omitted when null, and status is written by its wire string.
         */
        fun toJson() = JSONObject().apply {
            put("key", key)
            put("name", name)
            minutes?.let { put("minutes", it) }
            status?.let { put("status", it.wire) }
            put("due", due)
        }

        companion object {
            fun fromJson(o: JSONObject?): TodayPrayer? {
                if (o == null) return null
                // key is required, while an unknown status string becomes null instead of
                // rejecting the prayer.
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

/** The raw value under [k], or null when the key is missing or holds JSON null. */
internal fun JSONObject.wcRaw(k: String): Any? =
    if (has(k) && !isNull(k)) opt(k) else null

/**
 * Checks the type only: a number stored under the key yields null, not its string form.
 */
internal fun JSONObject.wcString(k: String): String? = wcRaw(k) as? String

/**
 * Only a JSON boolean passes; "true" as a string, or 1, yields null.
 */
internal fun JSONObject.wcBool(k: String): Boolean? = wcRaw(k) as? Boolean

/** Whole numbers only; fractional or out-of-range doubles give null. */
internal fun Any?.wcAsLong(): Long? = when (this) {
    is Int -> toLong()
    is Long -> this
    is Number -> {
        // Other Number types, such as Double or BigDecimal, are checked through their double
        // value.
        val d = toDouble()
        // Keeps finite whole values below 9e15 in magnitude: 42.0 gives 42, while 42.5, NaN and
        // 1e16 give null.
        if (d.isFinite() && d == floor(d) && abs(d) < 9e15) d.toLong() else null
    }
    else -> null
}

/** Like [wcAsLong], but drops any fractional part instead of rejecting it. */
internal fun Any?.wcAsLongTruncated(): Long? = when (this) {
    is Int -> toLong()
    is Long -> this
    is Number -> {
        val d = toDouble()
        // Same bounds without the whole-number test; toLong truncates toward zero, so 7.9 gives 7
        // and -7.9 gives -7.
        if (d.isFinite() && abs(d) < 9e15) d.toLong() else null
    }
    else -> null
}

/**
 * Builds on the strict Long reader, then rejects values outside Int range: 2147483647 passes and
 * 2147483648 gives null. Fractional input is already null from wcAsLong.
 */
internal fun Any?.wcAsInt(): Int? =
    wcAsLong()?.let { if (it in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) it.toInt() else null }

/** Maps each array element through [element], skipping elements that map to null. */
private fun <T : Any> JSONObject.wcList(k: String, element: (Any?) -> T?): List<T>? {
    // Returns null when the key is missing, holds JSON null or is not an array; elements mapped to
    // null are skipped, as in readList.
    val array = wcRaw(k) as? JSONArray ?: return null
    val list = ArrayList<T>(array.length())
    for (i in 0 until array.length()) {
        // JSON null elements reach element as a Kotlin null.
        element(if (array.isNull(i)) null else array.opt(i))?.let { list.add(it) }
    }
    return list
}

/** Whether the raw value is a JSON boolean; anything else gives null. */
internal fun Any?.wcAsBool(): Boolean? = this as? Boolean

/** Whether the raw value is a JSON string; anything else gives null. */
internal fun Any?.wcAsString(): String? = this as? String

// The same helpers in function form, as most callers write them. The JVM names differ from the
// extensions', whose static forms would take the same parameters.
@JvmName("wcRawOf") internal fun wcRaw(o: JSONObject, k: String): Any? = o.wcRaw(k)
/**
 * Each function form forwards to the extension of the same name, so both spellings follow one set
 * of rules.
 */
@JvmName("wcStringOf") internal fun wcString(o: JSONObject, k: String): String? = o.wcString(k)
@JvmName("wcBoolOf") internal fun wcBool(o: JSONObject, k: String): Boolean? = o.wcBool(k)
/**
 * These take any value, usually the result of wcRaw, so callers can chain calls such as
 * wcAsInt(wcRaw(o, key)).
 */
@JvmName("wcAsLongOf") internal fun wcAsLong(x: Any?): Long? = x.wcAsLong()
@JvmName("wcAsLongTruncatedOf") internal fun wcAsLongTruncated(x: Any?): Long? = x.wcAsLongTruncated()
@JvmName("wcAsIntOf") internal fun wcAsInt(x: Any?): Int? = x.wcAsInt()
@JvmName("wcAsBoolOf") internal fun wcAsBool(x: Any?): Boolean? = x.wcAsBool()
@JvmName("wcAsStringOf") internal fun wcAsString(x: Any?): String? = x.wcAsString()
