/*
 * Reloads the React host's JavaScript on the UI thread, either directly or after a time zone
 * change. Both public functions act only when the application is a ReactApplication whose host
 * already has a current React context; otherwise they do nothing. Every failure is logged under
 * BackgroundLocation.TAG instead of being thrown.
 */
package com.dorvatro

import android.content.Context
import android.util.Log

import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.bridge.UiThreadUtil

/**
 * Runs on the UI thread, so a failed reload is logged there rather than thrown on that thread.
 */
private fun reloadHostOrLog(host: ReactHost, s: String) {
    try {
        host.reload(s)
    } catch (t: Throwable) {
        Log.w(BackgroundLocation.TAG, "reload failed", t)
    }
}

fun reloadJavaScript(context: Context, reason: String) {
    try {
        // If the application is not a ReactApplication, the host is null and nothing is reloaded.
        val app = context.applicationContext as? ReactApplication
        val host = app?.reactHost
        // Without a current React context there is no running JavaScript to reload.
        if (host != null && host.currentReactContext != null) {
            UiThreadUtil.runOnUiThread { reloadHostOrLog(host, reason) }
        }
    } catch (t: Throwable) {
        Log.w(BackgroundLocation.TAG, "could not reload", t)
    }
}

internal fun reloadForNewTimeZone(context: Context) {
    try {
        val app = context.applicationContext as? ReactApplication
        val host = app?.reactHost
        if (host != null && host.currentReactContext != null) {
            if (MainActivity.resumed) {
                Log.i(BackgroundLocation.TAG, "time zone changed under a running app: reloading its JavaScript")
            } else {
                // The app is in the background: also reload once it is opened again.
                Log.i(BackgroundLocation.TAG, "time zone changed while the app is away: reloading now and when it is opened")
                // The flag is set before the reload is posted. Both branches reach the same reload
                // call.
                MainActivity.zoneReloadPending = true
            }
            reloadJavaScript(context, "time zone changed")
        }
    } catch (t: Throwable) {
        Log.w(BackgroundLocation.TAG, "could not reload for the new time zone", t)
    }
}
