package com.dorvatro.glance

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.dorvatro.PrayerWidgetProvider
import com.dorvatro.WidgetQueueEvents
import com.dorvatro.WidgetTasbihQueue

/** Tasbih tap: queues the action, announces the change and requests a
 *  widget update. A tap without an action does nothing. */
internal class TasbihTap : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // A tap without the ACTION parameter is ignored entirely.
        parameters[ACTION]?.let { action ->
            WidgetTasbihQueue.append(context, action)
            // Posted after the append, so listeners already see the queued action.
            WidgetQueueEvents.postChanged(context)
            PrayerWidgetProvider.requestUpdate(context)
        }
    }

    companion object {
        /**
         * Tap actions must use this same key name; otherwise the tap is ignored.
         */
        val ACTION = ActionParameters.Key<String>("tasbih_action")
    }
}
