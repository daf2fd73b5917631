package com.dorvatro

import android.content.Context
import android.content.Intent
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import com.dorvatro.glance.HijriGlanceWidget

/** Hijri date widget; the date changes at midnight, so a new day redraws it. */
class PrayerWidgetHijriProvider : GlanceAppWidgetReceiver() {

    override val glanceAppWidget: GlanceAppWidget = HijriGlanceWidget()

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        when (intent.action) {
            Intent.ACTION_DATE_CHANGED, Intent.ACTION_USER_PRESENT, Intent.ACTION_BOOT_COMPLETED ->
                PrayerWidgetProvider.requestUpdate(context)
        }
    }
}
