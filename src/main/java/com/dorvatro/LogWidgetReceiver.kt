package com.dorvatro

/**
 * Home-screen log widget; all behaviour comes from [PrayerWidgetLogProvider].
 */
class LogWidgetReceiver : PrayerWidgetLogProvider()
