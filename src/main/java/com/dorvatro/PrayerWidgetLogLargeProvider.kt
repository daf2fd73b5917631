/*
 * Subclasses PrayerWidgetLogProvider unchanged, so it shows the same log widget.
 */
package com.dorvatro

open class PrayerWidgetLogLargeProvider : PrayerWidgetLogProvider()
