package com.dorvatro

import androidx.glance.appwidget.GlanceAppWidget
import com.dorvatro.glance.PrayerGlanceWidget

/**
 * Small variant of the prayer widget. Extends PrayerWidgetProvider so its
 * receiver behaviour is inherited; only the Glance widget differs.
 */
open class PrayerWidgetSmallProvider : PrayerWidgetProvider() {

    /**
     * Only the Glance entry differs; broadcast handling is inherited from PrayerWidgetProvider.
     */
    override val glanceAppWidget: GlanceAppWidget = PrayerGlanceWidget(PrayerGlanceWidget.Entry.SMALL)
}
