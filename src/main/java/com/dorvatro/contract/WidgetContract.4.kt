package com.dorvatro.contract

import org.json.JSONException
import org.json.JSONObject

object WidgetContract {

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
         * Keys must match those read in fromJson, or values read back as defaults.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            put("accentHex", accentHex)
            put("systemTinted", systemTinted)
            put("systemAccent", systemAccent)
            put("tinted", tinted)
            // The wire string is stored, not the enum name, so constants can be renamed freely.
            // Changing a wire value makes already stored data fall back to TIMELINE.
            put("design", design.wire)
        }

        companion object {
            /**
             * A null object gives null. A null from the helpers falls back to the constructor's
             * own default, so change each default here and above together.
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
                // Null or empty input returns null without parsing. Text that is not a valid JSON
                // object makes JSONObject throw JSONException, which becomes null, so bad stored
                // data reads as "no appearance".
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
            /**
             * Null or unknown input matches nothing and returns null. Wire strings must stay
             * distinct, since the first match wins.
             */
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
             * Each missing or null field becomes "", matching the constructor defaults.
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

            /**
             * Same contract as the appearance parse: null, empty or malformed input gives null.
             */
            fun parse(json: String?): LiveActivityWords? = try {
                if (json.isNullOrEmpty()) null else fromJson(JSONObject(json))
            } catch (e: JSONException) { null }
        }
    }
}
