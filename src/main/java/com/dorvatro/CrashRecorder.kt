package com.dorvatro

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Log

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

import kotlin.system.exitProcess

import org.json.JSONArray
import org.json.JSONObject

/**
 * Records uncaught JVM crashes (`last.json`) and the exit reasons Android keeps for the app (`exits.json`)
 * as plain files under `files/crash`.
 */
object CrashRecorder {
  private const val PREFS = "mihrab_crash"
  private const val SEEN = "exitSeen"
  private const val EXITS = "exits.json"
  private const val MAX_EXITS = 5

  /** Notes the new exit reasons; a failure is logged, not thrown. */
  private fun recordExits(context: Application, dir: File) {
    try { noteExits(context, dir) } catch (t: Throwable) { Log.w(TAG, "could not read the exit reasons", t) }
  }

  /** Appends the exits newer than the last one seen to [EXITS], keeping the newest [MAX_EXITS]. */
  private fun noteExits(context: Application, dir: File) {
    // ApplicationExitInfo exists from API 30 on.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // On the first run, everything recorded so far is marked as seen instead of being reported.
    val prior = prefs.getLong(SEEN, -1L)
    val all = am.getHistoricalProcessExitReasons(context.packageName, 0, 0)
    // 0 when Android keeps no exits for the app.
    val upTo = all.maxOfOrNull { it.timestamp } ?: 0L
    if (prior < 0) {
      // The mark is at least now, so exits recorded before the first run are never reported.
      prefs.edit().putLong(SEEN, maxOf(upTo, System.currentTimeMillis())).apply()
      return
    }
    // Strictly newer than the mark, so an exit is never reported twice; skipped reasons still move
    // the mark.
    val fresh = all.filter { it.timestamp > prior && reasonName(it.reason) != null }
    // The mark moves before the file is written, so a batch whose write fails is not read again.
    if (upTo > prior) prefs.edit().putLong(SEEN, upTo).apply()
    if (fresh.isEmpty()) return

    val file = File(dir, EXITS)
    val arr = try {
      // A missing or malformed file starts a fresh list instead of failing.
      if (file.exists()) JSONArray(file.readText()) else JSONArray()
    } catch (_: Throwable) { JSONArray() }
    for (e in fresh.sortedBy { it.timestamp }) {
      val o = JSONObject()
        .put("at", e.timestamp)
        .put("reason", reasonName(e.reason))
        .put("description", e.description ?: "")
        .put("process", e.processName ?: "")
        .put("importance", e.importance)
        .put("status", e.status)
        .put("pssKb", e.pss)
        .put("rssKb", e.rss)
      if (e.reason == ApplicationExitInfo.REASON_ANR) {
        // The start of the ANR's thread dump; a dump that cannot be read is left out.
        try {
          e.traceInputStream?.use { stream ->
            val bytes = ByteArray(MAX_ANR_TRACE)
            var n = 0
            while (n < bytes.size) {
              // read may return fewer bytes than asked; this fills up to MAX_ANR_TRACE bytes or
              // stops at end of stream.
              val read = stream.read(bytes, n, bytes.size - n)
              if (read <= 0) break
              n += read
            }
            o.put("trace", String(bytes, 0, n))
          }
        } catch (_: Throwable) {
        }
      }
      arr.put(o)
    }
    // Keep only the newest entries, trimmed once after the whole batch is in.
    val kept = JSONArray()
    // With 3 stored and 4 fresh entries, arr holds 7 and indices 2 to 6 are kept: the newest 5.
    for (i in maxOf(0, arr.length() - MAX_EXITS) until arr.length()) kept.put(arr.get(i))
    replace(dir, EXITS, kept.toString())
  }

  /**
   * Empty below API 28, where Application.getProcessName is not available.
   */
  private val processName: String
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Application.getProcessName() else ""

  private const val LAST = "last.json"

  private const val MAX_TRACE = 24_000

  private const val MAX_ANR_TRACE = 12_000
  private const val DIR = "crash"

  private const val TAG = "MihrabCrash"

  /** Rename-into-place, so nothing ever reads a torn file (the previous copy survives a failed write). */
  private fun replace(directory: File, name: String, text: String) {
    directory.mkdirs()
    // The temporary file sits in the same directory, so the rename stays within one file system.
    val tmp = File(directory, "$name.tmp")
    tmp.writeText(text)
    val target = File(directory, name)
    if (!tmp.renameTo(target)) { target.writeText(text); tmp.delete() }
  }

  /** The reasons worth recording; anything else is skipped. */
  private fun reasonName(reason: Int): String? = when (reason) {
    ApplicationExitInfo.REASON_ANR -> "not responding"
    ApplicationExitInfo.REASON_CRASH -> "crash"
    ApplicationExitInfo.REASON_CRASH_NATIVE -> "native crash"
    ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "failed to start"
    else -> null
  }

  private fun write(directory: File, thread: Thread, error: Throwable) {
    val text = StringWriter().also { error.printStackTrace(PrintWriter(it)) }.toString()
    // A trace longer than MAX_TRACE (24,000) characters is cut to that length and marked as cut.
    val body = JSONObject()
      .put("v", 1)
      .put("at", System.currentTimeMillis())
      .put("thread", thread.name)
      .put("process", processName)
      .put("version", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
      .put("type", error.javaClass.name)
      .put(
        "trace",
        if (text.length <= MAX_TRACE) text
        else text.substring(0, MAX_TRACE) + "\n… (cut)"
      )
      .toString()
    replace(directory, LAST, body)
  }

  /**
   * Chain rather than replace: whatever was installed before still sees the crash.
   */
  fun install(app: Application) {
    val directory = File(app.filesDir, DIR)
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
      try { write(directory, thread, error) } catch (_: Throwable) {}
      if (previous != null) previous.uncaughtException(thread, error)
      else {
        // With no previous handler, the process is ended here; exitProcess follows in case
        // killProcess returns.
        android.os.Process.killProcess(android.os.Process.myPid())
        exitProcess(10)
      }
    }
    // Exit reasons are read off the main thread.
    Thread({ recordExits(app, directory) }, "mihrab-crash-exits")
      .apply { priority = 2 }
      .start()
  }
}
