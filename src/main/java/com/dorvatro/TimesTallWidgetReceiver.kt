/*
 * Subclasses PrayerWidgetLargeProvider unchanged, under a separate class name.
 */
package com.dorvatro

class TimesTallWidgetReceiver : PrayerWidgetLargeProvider()
