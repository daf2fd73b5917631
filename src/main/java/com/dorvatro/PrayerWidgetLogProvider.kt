/*
 * Binds the log Glance widget to an app-widget receiver, then asks for a refresh on prayer-time,
 * boot and unlock broadcasts.
 */
package com.dorvatro

import android.content.Context
import android.content.Intent

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

import com.dorvatro.glance.LogGlanceWidget

open class PrayerWidgetLogProvider : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = LogGlanceWidget()

    override fun onReceive(context: Context, intent: Intent) {
        // Base handling runs first, so standard widget broadcasts are still processed.
        super.onReceive(context, intent)
        when (intent.action) {
            // The refresh goes through PrayerWidgetProvider's requestUpdate, not this class's
            // companion.
            PrayerWidgetProvider.ACTION_PRAYER_TIME_ELAPSED,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_USER_PRESENT,
            -> PrayerWidgetProvider.requestUpdate(context)
        }
    }

    companion object {
        fun requestUpdate(context: Context) {
            GlanceWidgetHook.requestUpdate(context)
        }
    }
}
