package com.dorvatro

import android.content.Context
import android.content.Intent
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import com.dorvatro.glance.TasbihGlanceWidget

/** Tasbih widget. */
class PrayerWidgetTasbihProvider : GlanceAppWidgetReceiver() {

    override val glanceAppWidget: GlanceAppWidget = TasbihGlanceWidget()

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        when (intent.action) {
            Intent.ACTION_USER_PRESENT, Intent.ACTION_BOOT_COMPLETED -> PrayerWidgetProvider.requestUpdate(context)
        }
    }
}
