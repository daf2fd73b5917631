package com.dorvatro

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Redraws the home-screen widgets when the user flips dark/light mode.
 *
 * On every CONFIGURATION_CHANGED broadcast [PrayerWidgetProvider.isNight] is checked again after each delay in
 * [CHECKS_MS], and the widgets are redrawn once it differs from the last value seen.
 */
object WidgetNightWatch {
    @Volatile
    private var installed = false

    internal val CHECKS_MS = longArrayOf(300, 2_000)

    fun install(context: Context) {
        // Only the first call registers a receiver. The flag is set before the try, so a failed
        // registration is never retried.
        if (installed) return
        installed = true
        val applicationContext = context.applicationContext
        try {
            // The value is read and written only on the main looper, through check.
            var night = PrayerWidgetProvider.isNight(applicationContext)
            val handler = Handler(Looper.getMainLooper())
            val check = Runnable {
                val now = PrayerWidgetProvider.isNight(applicationContext)
                if (now != night) {
                    night = now
                    try {
                        PrayerWidgetProvider.requestUpdate(applicationContext)
                    } catch (e: Exception) {
                        Log.w("MihrabWidget", "could not redraw the widgets for the new mode", e)
                    }
                }
            }
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    // A burst of broadcasts restarts the delayed checks instead of queuing more of
                    // them. The later check catches a mode that settles slowly.
                    handler.removeCallbacks(check)
                    CHECKS_MS.forEach { handler.postDelayed(check, it) }
                }
            }
            applicationContext.registerReceiver(
                receiver,
                IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED)
            )
        } catch (e: Exception) {
            Log.w("MihrabWidget", "could not watch for dark mode", e)
        }
    }
}
