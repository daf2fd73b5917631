/*
 * Declares an open subclass that adds nothing to PrayerWidgetProvider, so it behaves the same.
 */
package com.dorvatro

open class PrayerWidgetLargeProvider : PrayerWidgetProvider()
