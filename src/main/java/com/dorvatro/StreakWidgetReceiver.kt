/*
 * Subclasses PrayerWidgetStreakProvider unchanged, under a separate class name.
 */
package com.dorvatro

class StreakWidgetReceiver : PrayerWidgetStreakProvider()
