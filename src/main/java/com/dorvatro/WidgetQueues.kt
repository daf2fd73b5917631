package com.dorvatro

import android.content.Context
import com.dorvatro.contract.WidgetContract
import com.dorvatro.contract.WidgetContract.LogQueueEntry
import com.dorvatro.contract.WidgetContract.TasbihAction
import com.dorvatro.contract.WidgetContract.TasbihQueueEntry
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.json.JSONArray
import org.json.JSONObject

/** A list of widget taps kept for the app under one key of the widget preferences. */
private class WidgetQueue<T>(private val key: String, private val parse: (JSONObject?) -> T?, private val json: (T) -> JSONObject) {
    private fun prefs(context: Context) =
        context.getSharedPreferences(PrayerWidgetProvider.PREFS, Context.MODE_PRIVATE)

    fun read(context: Context): List<T> =
        WidgetContract.readList(prefs(context).getString(key, null), parse) ?: emptyList()

    @Synchronized
    fun append(context: Context, entry: T) {
        val all = JSONArray()
        (read(context) + entry).forEach { all.put(json(it)) }
        prefs(context).edit().putString(key, all.toString()).commit()
    }

    /** Hands over what is queued and empties the queue. */
    @Synchronized
    fun take(context: Context): List<T> {
        val queued = read(context)
        prefs(context).edit().remove(key).commit()
        return queued
    }
}

/** The prayers logged on a widget, waiting for the app. */
object WidgetLogQueue {
    private val queue = WidgetQueue("log_queue", LogQueueEntry::fromJson, LogQueueEntry::toJson)

    fun read(context: Context): List<LogQueueEntry> = queue.read(context)

    fun append(context: Context, dateKey: String, prayerKey: String) =
        queue.append(context, LogQueueEntry(dateKey, prayerKey, System.currentTimeMillis()))

    fun take(context: Context): List<LogQueueEntry> = queue.take(context)
}

/** The tasbih taps of the widget, waiting for the app. */
object WidgetTasbihQueue {
    private val queue = WidgetQueue("tasbih_queue", TasbihQueueEntry::fromJson, TasbihQueueEntry::toJson)

    fun read(context: Context): List<TasbihQueueEntry> = queue.read(context)

    /** Queues the action of the given wire name; an unknown one is ignored. */
    fun append(context: Context, action: String) {
        val known = TasbihAction.fromWire(action) ?: return
        queue.append(context, TasbihQueueEntry(known, System.currentTimeMillis()))
    }

    fun take(context: Context): List<TasbihQueueEntry> = queue.take(context)
}

/** Tells a running app that a widget queue changed. */
object WidgetQueueEvents {
    const val EVENT = "WidgetQueueChanged"

    /** With no app running nothing is sent: AlertEventGate starts it later for the waiting taps. */
    fun postChanged(context: Context) {
        val app = context.applicationContext as? MainApplication ?: return
        if (!app.reactIsRunning()) return
        app.reactHost.currentReactContext
            ?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            ?.emit(EVENT, null)
    }
}
