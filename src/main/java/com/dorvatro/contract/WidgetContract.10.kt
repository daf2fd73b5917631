package com.dorvatro.contract

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.floor

/** The raw value under [k], or null when the key is missing or holds JSON null. */
internal fun JSONObject.wcRaw(k: String): Any? =
    if (has(k) && !isNull(k)) opt(k) else null

internal fun JSONObject.wcString(k: String): String? = wcRaw(k) as? String

internal fun JSONObject.wcBool(k: String): Boolean? = wcRaw(k) as? Boolean

/** Whole numbers only; fractional or out-of-range doubles give null. */
internal fun Any?.wcAsLong(): Long? = when (this) {
    is Int -> toLong()
    is Long -> this
    is Number -> {
        val d = toDouble()
        // The 9e15 bound stays below 2^53, where every whole double is exact. So 3.0 gives 3, and
        // 3.5 gives null.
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
        // toLong rounds toward zero, so -2.7 gives -2.
        if (d.isFinite() && abs(d) < 9e15) d.toLong() else null
    }
    else -> null
}

/**
 * Values outside Int range give null rather than wrapping.
 */
internal fun Any?.wcAsInt(): Int? =
    wcAsLong()?.let { if (it in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) it.toInt() else null }

/** Maps each array element through [element], skipping elements that map to null. */
private fun <T : Any> JSONObject.wcList(k: String, element: (Any?) -> T?): List<T>? {
    val array = wcRaw(k) as? JSONArray ?: return null
    val list = ArrayList<T>(array.length())
    for (i in 0 until array.length()) {
        // JSON null reaches element as Kotlin null so it can be dropped. The list may be shorter
        // than the array, or empty.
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
@JvmName("wcStringOf") internal fun wcString(o: JSONObject, k: String): String? = o.wcString(k)
@JvmName("wcBoolOf") internal fun wcBool(o: JSONObject, k: String): Boolean? = o.wcBool(k)
@JvmName("wcAsLongOf") internal fun wcAsLong(x: Any?): Long? = x.wcAsLong()
@JvmName("wcAsLongTruncatedOf") internal fun wcAsLongTruncated(x: Any?): Long? = x.wcAsLongTruncated()
@JvmName("wcAsIntOf") internal fun wcAsInt(x: Any?): Int? = x.wcAsInt()
@JvmName("wcAsBoolOf") internal fun wcAsBool(x: Any?): Boolean? = x.wcAsBool()
@JvmName("wcAsStringOf") internal fun wcAsString(x: Any?): String? = x.wcAsString()
