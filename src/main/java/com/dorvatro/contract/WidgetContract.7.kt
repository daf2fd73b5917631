package com.dorvatro.contract

import org.json.JSONException
import org.json.JSONObject

/**
 * Widget snapshot values with their JSON encoding and decoding.
 *
 * Optional values are written only when present; missing or malformed keys
 * fall back to the defaults on decode.
 */
object WidgetContract {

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
            // The key is left out when null, so decoding it back gives null again ("never read")
            // instead of a default timestamp.
            lastReadAt?.let { put("lastReadAt", it) }
            // Stored as the wire string; a value fromWire does not know decodes as TRANSLATION.
            put("mode", mode.wire)
            // Written as a nested object; on decode anything that is not a JSON object at this key
            // becomes no khatmah.
            khatmah?.let { put("khatmah", it.toJson()) }
            put("started", started)
            put("downloaded", downloaded)
        }

        companion object {
            fun fromJson(o: JSONObject?): Reading? {
                if (o == null) return null
                // Fallbacks repeat the constructor defaults, so a snapshot with every key missing
                // equals Reading().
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

            /**
             * Returns null for a null or empty string and for text that is not a JSON object, so
             * callers need one null check for all of these.
             */
            fun parse(json: String?): Reading? = try {
                if (json.isNullOrEmpty()) null else fromJson(JSONObject(json))
            } catch (e: JSONException) {
                null
            }
        }
    }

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
            // Omitted when null so that null round-trips.
            minutes?.let { put("minutes", it) }
        }

        companion object {
            fun fromJson(o: JSONObject?): Row? {
                if (o == null) return null
                // A row is rejected outright without a key, because key is the only field with no
                // default; name, abbr and minutes can be filled in.
                val key = wcString(o, "key") ?: return null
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
            eid?.let { put("eid", it.wire) }
        }

        companion object {
            fun fromJson(o: JSONObject?): Seasonal? {
                if (o == null) return null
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

    enum class Eid(val wire: String) {
        FITR("fitr"), ADHA("adha");
        companion object {
            /**
             * An unknown or null wire string gives null, so an unrecognised eid decodes as no Eid
             * at all, never as an error.
             */
            fun fromWire(s: String?): Eid? = entries.find { it.wire == s }
        }
    }

}
