/*
 * Receives the reading widget's broadcasts and leaves drawing to ReadingGlanceWidget. On unlock,
 * boot or the prayer-time alarm, it calls PrayerWidgetProvider.requestUpdate, which redraws every
 * placed widget and re-arms that alarm for the next prayer.
 */
package com.dorvatro

import android.content.Context
import android.content.Intent
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import com.dorvatro.glance.ReadingGlanceWidget

/** Reading widget. */
class PrayerWidgetReadingProvider : GlanceAppWidgetReceiver() {

    override val glanceAppWidget: GlanceAppWidget = ReadingGlanceWidget()

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        when (intent.action) {
            Intent.ACTION_USER_PRESENT, Intent.ACTION_BOOT_COMPLETED,
            PrayerWidgetProvider.ACTION_PRAYER_TIME_ELAPSED ->
                PrayerWidgetProvider.requestUpdate(context)
        }
    }

    companion object {
        /**
         * Delegates to GlanceWidgetHook, not to PrayerWidgetProvider.requestUpdate as onReceive
         * does.
         */
        fun requestUpdate(context: Context) = GlanceWidgetHook.requestUpdate(context)
    }
}
