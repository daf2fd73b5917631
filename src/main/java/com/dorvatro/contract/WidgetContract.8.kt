package com.dorvatro.contract

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WidgetContract {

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
         * Every field is always written, including empty arrays, and lists keep their order.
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
            /**
             * A null object gives null rather than a default Tasbih.
             */
            fun fromJson(o: JSONObject?): Tasbih? {
                if (o == null) return null
                // JSONArray.opt returns the JSONObject.NULL sentinel for JSON null, so isNull
                // turns it into a real null first. mapNotNull then drops it, so a list can come
                // back shorter than its array.
                fun ints(k: String) = (o.wcRaw(k) as? JSONArray)
                    ?.let { a -> (0 until a.length()).mapNotNull { wcAsInt(if (a.isNull(it)) null else a.opt(it)) } }.orEmpty()
                fun strs(k: String) = (o.wcRaw(k) as? JSONArray)
                    ?.let { a -> (0 until a.length()).mapNotNull { (if (a.isNull(it)) null else a.opt(it)) as? String } }.orEmpty()
                fun bools(k: String) = (o.wcRaw(k) as? JSONArray)
                    ?.let { a -> (0 until a.length()).mapNotNull { (if (a.isNull(it)) null else a.opt(it)) as? Boolean } }.orEmpty()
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
             * A null or empty string returns null without parsing. Malformed JSON also returns
             * null because JSONException is caught, and other exceptions still propagate.
             */
            fun parse(json: String?): Tasbih? = try { if (!json.isNullOrEmpty()) fromJson(JSONObject(json)) else null } catch (e: JSONException) { null }
        }
    }

    // Wire markers for the widget's tasbih counter actions. The wire string is a stable marker,
    // decoupled from the Kotlin entry name.
    enum class TasbihAction(val wire: String) { INC("inc"), RESET("reset"), NEXT("next");
        /**
         * Matching is exact on the wire string, so an unknown, null or differently cased value
         * gives null. Renaming an entry does not change what is sent.
         */
        companion object { fun fromWire(s: String?) = entries.firstOrNull { it.wire == s } } }
}
