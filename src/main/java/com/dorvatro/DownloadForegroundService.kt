package com.dorvatro

import android.app.ForegroundServiceStartNotAllowedException
import android.content.Intent
import android.os.Build
import android.util.Log

import app.notifee.core.ForegroundService

/**
 * Notifee's foreground service for downloads. When Android refuses to start it in the foreground, or times
 * it out, the service stops itself instead of crashing, and the download goes on without it.
 */
class DownloadForegroundService : ForegroundService() {

  /** Clears the notification id and service type the base class keeps for the running foreground service. */
  private fun forget() {
    ForegroundService.a = null
    ForegroundService.b = -1
  }

  private fun stopNow() {
    try {
      // A RuntimeException is ignored, so the state is still cleared and stopSelf still runs.
      stopForeground(STOP_FOREGROUND_REMOVE)
    } catch (_: RuntimeException) {
    }
    forget()
    stopSelf()
  }

  override fun onDestroy() {
    // Cleared before the base class tears down.
    forget()
    super.onDestroy()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    try {
      return super.onStartCommand(intent, flags, startId)
    } catch (throwable: RuntimeException) {
      // Only a refused foreground start is handled here; anything else passes through unchanged.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || throwable !is ForegroundServiceStartNotAllowedException) throw throwable

      Log.w(TAG, "foreground service refused; download continues without it", throwable)
      stopNow()
      // START_NOT_STICKY: Android does not recreate the stopped service after its process dies.
      return START_NOT_STICKY
    }
  }

  /**
   * Stopping here ends the service instead of letting it run past its time limit.
   */
  override fun onTimeout(startId: Int, fgsType: Int) {
    Log.w(TAG, "foreground service timed out (type $fgsType); stopping")
    stopNow()
  }

  private companion object {
    const val TAG = "MihrabDownloadService"
  }
}
