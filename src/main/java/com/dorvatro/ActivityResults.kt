package com.dorvatro

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.util.concurrent.atomic.AtomicInteger

private val requestCodes = AtomicInteger(0x4D00)

/**
 * Opens a system screen (a picker) from the current activity and hands its result to [onResult];
 * rejects [promise] when there is no activity or no screen that handles [intent].
 */
internal fun ReactApplicationContext.startForResult(intent: Intent, promise: Promise, onResult: (Int, Intent?) -> Unit) {
    val activity = currentActivity ?: return promise.reject("E_NO_ACTIVITY", "No activity to open it from")
    val code = requestCodes.incrementAndGet() and 0xFFFF
    val listener = object : BaseActivityEventListener() {
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode != code) return
            removeActivityEventListener(this)
            try {
                onResult(resultCode, data)
            } catch (e: Exception) {
                promise.reject("E_RESULT", e.message, e)
            }
        }
    }
    addActivityEventListener(listener)
    try {
        activity.startActivityForResult(intent, code)
    } catch (e: ActivityNotFoundException) {
        removeActivityEventListener(listener)
        promise.reject("E_NO_PICKER", e.message, e)
    }
}

/** The name a document shows under; null when its provider does not say. */
internal fun ReactApplicationContext.displayName(uri: Uri): String? =
    if (uri.scheme == "file") uri.lastPathSegment
    else contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
    }
