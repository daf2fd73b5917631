package com.dorvatro

/**
 * Tall home-screen log widget; all behaviour comes from [PrayerWidgetLogLargeProvider].
 */
class LogTallWidgetReceiver : PrayerWidgetLogLargeProvider()
