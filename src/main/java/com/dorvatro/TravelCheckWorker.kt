package com.dorvatro

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters

class TravelCheckWorker(context: Context, parameters: WorkerParameters) :
  Worker(context, parameters) {

  override fun doWork(): Result {
    try {
      BackgroundLocation.travelCheck(applicationContext)
    } catch (error: Throwable) {
      Log.w(BackgroundLocation.TAG, "the check failed", error)
    }
    // A failed check is only logged; the work still reports success.
    return Result.success()
  }
}
