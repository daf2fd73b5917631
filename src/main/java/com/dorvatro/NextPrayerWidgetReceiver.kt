/*
 * Subclasses PrayerWidgetSmallProvider unchanged, under a separate class name.
 */
package com.dorvatro

class NextPrayerWidgetReceiver : PrayerWidgetSmallProvider()
