package com.dorvatro.contract

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object WidgetContract {
  const val VERSION = 2

  /** Shared list reader: elements the reader rejects are skipped; malformed JSON yields null. */
  fun <T> readList(json: String?, element: (JSONObject?) -> T?): List<T>? {
    val a = try {
      // A null input yields null rather than an empty list, so callers can tell "absent" from
      // "present but empty".
      if (json == null) return null
      JSONArray(json)
    } catch (_: JSONException) {
      return null
    }
    val out = ArrayList<T>(a.length())
    for (i in 0 until a.length()) {
      // Non-object elements reach the reader as null. A null result drops only that element and
      // never fails the whole list.
      element(a.optJSONObject(i))?.let { out.add(it) }
    }
    return out
  }

  /** Alert key with its delivery mode. */
  data class AlertMode(val key: String, val mode: AlertModeKind) {
    fun toJson(): JSONObject = JSONObject().apply { put("key", key); put("mode", mode.wire) }
    companion object {
      fun fromJson(o: JSONObject?): AlertMode? {
        if (o == null) return null
        val key = wcString(o, "key") ?: return null
        // An unrecognised mode string rejects the whole entry instead of defaulting to a kind.
        val mode = AlertModeKind.fromWire(wcString(o, "mode")) ?: return null
        return AlertMode(key, mode)
      }
      fun parse(json: String?): AlertMode? {
        // An empty string yields null instead of reaching the JSON parser.
        return try { if (json.isNullOrEmpty()) null else fromJson(JSONObject(json)) } catch (_: JSONException) { null }
      }
    }
  }

  enum class AlertModeKind(val wire: String) {
    ADHAN("adhan"), NOTIFICATION("notification"), SILENT("silent");
    /**
     * Matching is exact and case-sensitive, so "Adhan" yields null.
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
      put("hour12", hour12); put("am", am); put("pm", pm); put("periodFirst", periodFirst)
    }
    companion object {
      fun fromJson(o: JSONObject?): Clock? {
        if (o == null) return null
        // Missing fields take the constructor defaults, so "{}" parses to Clock().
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
    fun toJson(): JSONObject = JSONObject().apply {
      put("dateKey", dateKey)
      // The key is left out when null, so fromJson reads it back as null.
      utcOffsetMinutes?.let { put("utcOffsetMinutes", it) }
      put("label", label)
      put("prayers", JSONArray().apply { prayers.forEach { put(it.toJson()) } })
      sunrise?.let { put("sunrise", it.toJson()) }
      put("extras", JSONArray().apply { extras.forEach { put(it.toJson()) } })
      put("estimated", estimated)
    }

    companion object {
      private fun parseRows(raw: Any?): List<Row>? {
        if (raw !is JSONArray) return null
        val out = ArrayList<Row>(raw.length())
        for (i in 0 until raw.length()) {
          // Null and non-object entries are passed to Row.fromJson as null, so they are filtered
          // the same way as malformed rows.
          Row.fromJson(if (raw.isNull(i)) null else raw.opt(i) as? JSONObject)?.let { out.add(it) }
        }
        return out
      }

      /** A missing [prayers] array rejects the whole day; rows that fail to parse are skipped. */
      fun fromJson(o: JSONObject?): Day? {
        if (o == null) return null
        val dateKey = wcString(o, "dateKey") ?: return null
        val utcOffset = wcAsInt(wcRaw(o, "utcOffsetMinutes"))
        val label = wcString(o, "label") ?: ""
        val prayers = parseRows(wcRaw(o, "prayers")) ?: return null
        val sunrise = Row.fromJson(wcRaw(o, "sunrise") as? JSONObject)
        // Unlike prayers, a missing or non-array extras value falls back to an empty list instead
        // of rejecting the day.
        val extras = parseRows(wcRaw(o, "extras")) ?: emptyList()
        val estimated = wcBool(o, "estimated") ?: false
        return Day(dateKey, utcOffset, label, prayers, sunrise, extras, estimated)
      }

      fun parse(json: String?): Day? {
        return try { if (json.isNullOrEmpty()) null else fromJson(JSONObject(json)) } catch (_: JSONException) { null }
      }
    }
  }
}
