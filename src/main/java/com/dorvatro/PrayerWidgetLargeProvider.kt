package com.dorvatro

/**
 * Distinct receiver class with no body; all behavior comes from PrayerWidgetProvider.
 */
class PrayerWidgetLargeProvider : PrayerWidgetProvider()
