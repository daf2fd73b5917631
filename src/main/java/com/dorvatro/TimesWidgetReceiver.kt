/*
 * Subclasses PrayerWidgetProvider unchanged, under a separate class name.
 */
package com.dorvatro

class TimesWidgetReceiver : PrayerWidgetProvider()
