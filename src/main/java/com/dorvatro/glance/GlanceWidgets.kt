package com.dorvatro.glance

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import com.dorvatro.LogTallWidgetReceiver
import com.dorvatro.LogWidgetReceiver
import com.dorvatro.NextPrayerWidgetReceiver
import com.dorvatro.PrayerWidgetHijriProvider
import com.dorvatro.PrayerWidgetReadingProvider
import com.dorvatro.PrayerWidgetTasbihProvider
import com.dorvatro.StreakWidgetReceiver
import com.dorvatro.TimesTallWidgetReceiver
import com.dorvatro.TimesWidgetReceiver

object GlanceWidgets {
    /**
     * Only receivers listed here are checked by anyPlaced and redrawn by requestUpdate: the classes
     * the manifest declares, as in WidgetLivePreview.PROVIDERS.
     */
    val receivers: List<Class<out GlanceAppWidgetReceiver>> = listOf(
        PrayerWidgetHijriProvider::class.java,
        PrayerWidgetTasbihProvider::class.java,
        StreakWidgetReceiver::class.java,
        PrayerWidgetReadingProvider::class.java,
        LogWidgetReceiver::class.java,
        LogTallWidgetReceiver::class.java,
        TimesWidgetReceiver::class.java,
        TimesTallWidgetReceiver::class.java,
        NextPrayerWidgetReceiver::class.java,
    )

    /**
     * Whether any of the receivers has a widget placed. A receiver whose
     * lookup fails counts as having none.
     */
    fun anyPlaced(context: Context): Boolean {
        val mgr = AppWidgetManager.getInstance(context)
        // Each lookup is caught on its own, so one failing receiver does not hide placed widgets
        // on the others.
        return receivers.any { cls ->
            runCatching { mgr.getAppWidgetIds(ComponentName(context, cls)).isNotEmpty() }
                .getOrDefault(false)
        }
    }

    fun requestUpdate(context: Context) {
        // The bump covers composed cards; the broadcasts below reach widgets that are not
        // composed.
        GlanceRefresh.bump()

        // Also send an update broadcast to every receiver that has placed widgets.
        val mgr = AppWidgetManager.getInstance(context)
        for (cls in receivers) {
            runCatching {
                val ids = mgr.getAppWidgetIds(ComponentName(context, cls))
                // With no placed widgets, this skips only this receiver and sends nothing.
                if (ids.isEmpty()) return@runCatching
                // The explicit intent carries only this receiver's own widget ids.
                context.sendBroadcast(
                    Intent(context, cls)
                        .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids),
                )
            }.onFailure {
                // A failure is logged, and the loop goes on to the next receiver.
                Log.w("MihrabGlance", "could not redraw ${cls.simpleName}", it)
            }
        }
    }
}
