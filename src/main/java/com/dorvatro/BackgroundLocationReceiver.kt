/*
 * Routes broadcasts to BackgroundLocation. A time zone change reloads the JavaScript and then
 * calls checkNow. An ACTION_PASSIVE broadcast passes its location extra to consider, and any other
 * action is ignored. Any throwable is logged, so onReceive never throws.
 */
package com.dorvatro

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.util.Log

/** Receives background location fixes and time zone changes. */
class BackgroundLocationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        try {
            when (intent.action) {
                Intent.ACTION_TIMEZONE_CHANGED -> {
                    reloadForNewTimeZone(context)
                    BackgroundLocation.checkNow(context)
                    // Returning here skips the location read, since this broadcast carries no
                    // location.
                    return
                }

                BackgroundLocation.ACTION_PASSIVE -> {}
                else -> return
            }

            @Suppress("DEPRECATION")
            val location = intent.getParcelableExtra<Location>(LocationManager.KEY_LOCATION_CHANGED)
            // A broadcast without a location extra is dropped.
            if (location != null) BackgroundLocation.consider(context, location)
        } catch (t: Throwable) {
            Log.w(BackgroundLocation.TAG, "receiver failed", t)
        }
    }
}
