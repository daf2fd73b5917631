package com.dorvatro

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

/** The card a widget leaves behind when it fails to draw: a short notice that opens the app. */
object WidgetErrorCard {
    fun errorCard(context: Context, layout: Int, throwable: Throwable): RemoteViews =
        RemoteViews(context.packageName, layout).apply {
            setTextViewText(R.id.widget_placeholder, context.getString(R.string.widget_error))
            setContentDescription(R.id.widget_placeholder, throwable.javaClass.simpleName)
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { open ->
                setOnClickPendingIntent(
                    R.id.widget_placeholder,
                    PendingIntent.getActivity(context, 0, open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE),
                )
            }
        }
}
