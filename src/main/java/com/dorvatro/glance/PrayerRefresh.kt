/*
 * Handles a tap on the widget's refresh control by first asking the widget provider for an update,
 * then trying to start the headless refresh service.
 */
package com.dorvatro.glance

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.dorvatro.PrayerWidgetProvider
import com.dorvatro.WidgetRefreshHeadlessService

/** The refresh action: requests a widget update and starts the headless
 *  sync service. */
internal class PrayerRefresh : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        PrayerWidgetProvider.requestUpdate(context)
        // Any exception from startService is caught and only logged, so the update already
        // requested above still goes ahead.
        runCatching {
            context.startService(Intent(context, WidgetRefreshHeadlessService::class.java))
        }.onFailure { Log.w("MihrabGlance", "widget refresh: could not start the sync task", it) }
    }
}
