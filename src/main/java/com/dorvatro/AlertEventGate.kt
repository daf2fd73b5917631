/*
 * Decides, for a notification event that arrives while React is not running, whether JavaScript
 * must be started; passive events start it only when a widget queue holds taps or the alerts'
 * coverage ends soon. install stores the application context and registers this object as the
 * gate, and wantsJavaScript then checks isPassive, reactIsRunning and workWaiting in that order.
 */
package com.dorvatro

import android.content.Context
import android.os.Bundle
import android.util.Log
import io.invertase.notifee.BackgroundEvents

object AlertEventGate : BackgroundEvents.Gate {

    private const val TAG = "MihrabAlertGate"

    private const val TYPE_DISMISSED = 0

    private const val TYPE_TRIGGER_NOTIFICATION_CREATED = 7

    private const val TYPE_FG_ALREADY_EXIST = 8

    private const val TYPE_DELIVERED = 3

    /**
     * 48 hours in milliseconds (172,800,000).
     */
    const val TOP_UP_BELOW_MS = 48L * 60L * 60L * 1000L

    const val COVERED_UNTIL_KEY = "coveredUntil"

    fun isPassive(eventType: Int): Boolean =
        eventType == TYPE_TRIGGER_NOTIFICATION_CREATED ||
            eventType == TYPE_DISMISSED ||

            eventType == TYPE_DELIVERED ||
            eventType == TYPE_FG_ALREADY_EXIST

    /**
     * Expects a millisecond count stored as a string in the notification's "data" bundle; a
     * missing bundle, missing key, non-number or thrown exception all give null.
     */
    fun coveredUntil(notification: Bundle?): Long? =
        runCatching {
            notification?.getBundle("data")?.getString(COVERED_UNTIL_KEY)?.toLongOrNull()
        }.getOrNull()

    /**
     * Null or non-positive means unknown and never counts as low. With until = now + 47 h it
     * returns true, with now + 49 h false; a time already past gives a negative difference and so
     * true.
     */
    fun coverageRunsLow(until: Long?, now: Long): Boolean =

        until != null && until > 0 && until - now < TOP_UP_BELOW_MS

    /**
     * Volatile so the context set by install is visible to the gate callback on any thread.
     */
    @Volatile
    private var appContext: Context? = null

    fun install(context: Context) {
        appContext = context.applicationContext
        BackgroundEvents.setGate(this)
    }

    override fun wantsJavaScript(eventType: Int, notification: Bundle?): Boolean {
        // Non-passive events, a gate called before install, a non-MainApplication context or an
        // already running React all start JavaScript.
        if (!isPassive(eventType)) return true
        val ctx = appContext ?: return true

        val application = ctx as? MainApplication
        if (application == null || application.reactIsRunning()) return true

        val via =
            workWaiting(ctx, eventType, notification, System.currentTimeMillis())
                ?: run {
                    Log.i(TAG, "event $eventType: nothing for JavaScript, not started")
                    // Returning false tells the gate not to start JavaScript for this event.
                    return false
                }
        Log.i(TAG, "event $eventType: JavaScript started ($via)")
        return true
    }

    fun workWaiting(
        context: Context,
        eventType: Int,
        notification: Bundle?,
        now: Long,
    ): String? {
        // Queues are checked before coverage; a queue that cannot be read counts as work, so
        // JavaScript still starts.
        try {
            if (WidgetLogQueue.read(context).isNotEmpty()) return "log taps waiting"
            if (WidgetTasbihQueue.read(context).isNotEmpty()) return "tasbih taps waiting"
        } catch (e: Throwable) {
            return "queues unreadable"
        }
        if (eventType == TYPE_DELIVERED && coverageRunsLow(coveredUntil(notification), now)) {
            return "alerts end soon"
        }

        return null
    }
}
