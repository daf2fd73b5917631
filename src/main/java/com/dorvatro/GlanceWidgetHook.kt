package com.dorvatro

import android.content.Context
import com.dorvatro.glance.GlanceWidgets

/** The widget receivers' way to redraw every placed widget. */
object GlanceWidgetHook {
    fun requestUpdate(context: Context) = GlanceWidgets.requestUpdate(context)
}
