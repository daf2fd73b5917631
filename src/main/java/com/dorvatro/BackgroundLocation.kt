/*
 * Detects that the device has moved 20 km or more from a saved place and then queues a
 * LocationMovedWorker carrying the new fix. register sets up a passive location listener that
 * delivers to BackgroundLocationReceiver and a TravelCheckWorker that repeats every three hours.
 * travelCheck and consider compare fixes with the place stored by setPlace and confirmPlace, while
 * checkNow can redo a recent handoff and queue an immediate check. All state lives in one
 * SharedPreferences file: the place (placeLat, placeLng, placeAt), the last handoff (handoffAt,
 * handoffFixAt, handoffLat, handoffLng), the surroundings (country, zone, offset) and activeAt,
 * which limits how often an active request runs.
 */
package com.dorvatro

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object BackgroundLocation {

  const val TAG = "MihrabBgLocation"

  const val ACTION_PASSIVE = "com.dorvatro.BACKGROUND_LOCATION"

  private const val PREFS = "mihrab_background_location"
  private const val WORK_CHECK = "mihrab-travel-check"
  private const val WORK_CHECK_NOW = "mihrab-travel-check-now"

  private const val CHECK_HOURS = 3L

  /**
   * The passive listener delivers at most one fix per 15 minutes and per 5 km
   * (PASSIVE_MIN_METERS).
   */
  private const val PASSIVE_MIN_MS = 15L * 60 * 1000

  private const val PASSIVE_MIN_METERS = 5_000f

  /**
   * Compared with the distance both from the saved place and from the last handoff.
   */
  const val MOVE_METERS = 20_000f

  private const val STALE_MS = 12L * 60 * 60 * 1000

  /**
   * An active request runs at most once per 6 hours. After a failed request following a zone
   * change, it may retry 3 hours later.
   */
  private const val ACTIVE_GAP_MS = 6L * 60 * 60 * 1000

  private const val ACTIVE_RETRY_MS = 3L * 60 * 60 * 1000

  private const val ACTIVE_WAIT_MS = 30_000L

  /**
   * A handoff younger than 15 minutes is redone by checkNow.
   */
  private const val REDO_MS = 15L * 60 * 1000

  /**
   * Within 30 minutes, a fix close to the last handoff is not handed off a second time.
   */
  private const val HANDOFF_GAP_MS = 30L * 60 * 1000

  private const val WORK_MOVED = "mihrab-location-moved"

  /**
   * Coarse or fine location is needed, and from Android 10 background location as well.
   */
  fun permitted(c: Context): Boolean {
    val coarse = granted(c, Manifest.permission.ACCESS_COARSE_LOCATION)
    val fine = granted(c, Manifest.permission.ACCESS_FINE_LOCATION)
    if (!coarse && !fine) return false
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true
    return granted(c, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
  }

  /**
   * Below Android 10 there is no separate background permission, so the answer is true. From
   * Android 10 it is true only if the app's manifest requests ACCESS_BACKGROUND_LOCATION, and any
   * failure gives false.
   */
  fun offered(c: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true
    return try {
      val requested =
          c.packageManager
              .getPackageInfo(c.packageName, PackageManager.GET_PERMISSIONS)
              .requestedPermissions
      requested?.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == true
    } catch (e: Throwable) {
      false
    }
  }

  fun enabled(c: Context): Boolean = prefs(c).getBoolean("enabled", false)

  /**
   * The flag is written first, because register checks it again.
   */
  fun setEnabled(c: Context, on: Boolean) {
    prefs(c).edit().putBoolean("enabled", on).apply()
    if (on) register(c) else unregister(c)
  }

  /**
   * When the feature is disabled or a permission is missing, this removes any earlier
   * registration. KEEP leaves an existing periodic schedule alone, so repeated calls do not
   * restart the three-hour cycle.
   */
  fun register(c: Context) {
    if (!enabled(c) || !permitted(c)) {
      unregister(c)
      return
    }
    try {

      listen(c)
      WorkManager.getInstance(c)
          .enqueueUniquePeriodicWork(
              WORK_CHECK,
              ExistingPeriodicWorkPolicy.KEEP,
              PeriodicWorkRequest.Builder(TravelCheckWorker::class.java, CHECK_HOURS, TimeUnit.HOURS).build(),
          )
    } catch (e: Throwable) {
      Log.w(TAG, "could not start listening", e)
    }
  }

  /**
   * Each step has its own try, so a failed removeUpdates still lets the periodic work be
   * cancelled. removeUpdates matches the listener by an equal PendingIntent from pendingIntent.
   */
  fun unregister(c: Context) {
    try {
      (c.getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(pendingIntent(c))
    } catch (e: Throwable) {

    }
    try {
      WorkManager.getInstance(c).cancelUniqueWork(WORK_CHECK)
    } catch (e: Throwable) {
      Log.w(TAG, "could not stop the check", e)
    }
  }

  /**
   * Coordinates are stored as raw double bits. Only a different coordinate resets placeAt, so
   * sending the same place again keeps the old timestamp that consider compares fixes against.
   */
  fun setPlace(c: Context, latitude: Double, longitude: Double) {
    val p = prefs(c)
    val fresh =
        !p.contains("placeLat") ||
            Double.fromBits(p.getLong("placeLat", 0L)) != latitude ||
            Double.fromBits(p.getLong("placeLng", 0L)) != longitude
    if (!fresh) return
    p.edit()
        .putLong("placeLat", latitude.toRawBits())
        .putLong("placeLng", longitude.toRawBits())
        .putLong("placeAt", System.currentTimeMillis())
        .apply()
  }

  /**
   * Refreshes placeAt and records the current country, zone and offset as the baseline travelCheck
   * compares against.
   */
  fun confirmPlace(c: Context) {
    val now = System.currentTimeMillis()
    val editor = prefs(c).edit().putLong("placeAt", now)
    rememberSurroundings(c, editor, now)
    editor.apply()
  }

  /**
   * If a handoff is under 15 minutes old and the newest last-known fix shows no further 20 km move
   * after it, the update is queued again from the handoff's fix with again = true after 15 s. In
   * every enabled case, any pending immediate check is then replaced by one due in 20 seconds.
   */
  fun checkNow(c: Context) {
    if (!enabled(c)) return

    val p = prefs(c)
    val handoffAt = p.getLong("handoffAt", 0L)
    val handoffLat = Double.fromBits(p.getLong("handoffLat", 0L))
    val handoffLng = Double.fromBits(p.getLong("handoffLng", 0L))
    val last =
        runCatching {
              newestLastKnown(c.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            }
            .getOrNull()
    val saw =
        last != null &&
            last.time > handoffAt &&
            meters(handoffLat, handoffLng, last.latitude, last.longitude) >= MOVE_METERS

    if (handoffAt > 0 && System.currentTimeMillis() - handoffAt < REDO_MS && !saw) {
      Log.i(TAG, "the zone changed just after a move: doing its update again on the new clock")
      startUpdate(c, handoffLat, handoffLng, p.getLong("handoffFixAt", 0L), true, 15L)
    }

    WorkManager.getInstance(c)
        .enqueueUniqueWork(
            WORK_CHECK_NOW,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(TravelCheckWorker::class.java).setInitialDelay(20L, TimeUnit.SECONDS).build(),
        )
  }

  /**
   * The newest last-known fix is tried first, and an active request follows only when it shows no
   * move. The country, zone or offset must have changed, or fixes must be stale, and six hours
   * must have passed since the last request.
   */
  fun travelCheck(c: Context) {
    if (!enabled(c)) return
    if (!permitted(c)) {

      unregister(c)
      return
    }

    val manager = c.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    try {
      listen(c)
    } catch (e: Throwable) {
      Log.w(TAG, "could not listen again", e)
    }

    val last = newestLastKnown(manager)
    if (last != null && consider(c, last)) return

    val p = prefs(c)
    val now = System.currentTimeMillis()
    val savedCountry = p.getString("country", null)
    val country = networkCountry(c)
    val savedZone = p.getString("zone", null)

    // For example, a saved offset of 60 now reading 120 under a different zone id counts, while a
    // renamed zone with the same offset does not.
    val passedZone =
        (savedCountry != null && country != null && savedCountry != country) ||
            (savedZone != null &&
                savedZone != TimeZone.getDefault().id &&
                p.getInt("offset", Int.MIN_VALUE) != offsetMinutes(now))
    // No fix at all, none newer than the place for half a day, or none for a whole day.
    val stale =
        p.contains("placeLat") &&
            (last == null ||
                now - last.time > STALE_MS && last.time <= p.getLong("placeAt", 0L) ||
                now - last.time > 24L * 60 * 60 * 1000)
    // Returns when neither the country or zone has changed nor are fixes stale; otherwise stops if
    // an active request ran within the last six hours.
    if (!(passedZone || stale)) return
    if (now - p.getLong("activeAt", 0L) < ACTIVE_GAP_MS) return

    // When no provider is enabled, this returns before activeAt is stamped, so a later run can
    // still try.
    if (enabledProvider(manager) == null) return

    // Stamped before the blocking request so that the six-hour limit counts from the attempt.
    p.edit().putLong("activeAt", now).apply()
    Log.i(
        TAG,
        if (passedZone) "another country or time zone, and no position shows it: asking once"
        else "no position for half a day: asking once",
    )
    val fresh = currentLocation(c, manager)
    if (fresh == null) {

      // Backdating by 3 hours lets the next try come 3 hours later instead of 6: with now = 12:00,
      // activeAt becomes 09:00, and 15:00 passes the gap check.
      if (passedZone) p.edit().putLong("activeAt", now - (ACTIVE_GAP_MS - ACTIVE_RETRY_MS)).apply()
      return
    }
    if (consider(c, fresh)) return
    // A fix was found but showed no move. After a zone change, the new surroundings are saved so
    // the same change does not trigger another request.
    if (passedZone) {
      val editor = p.edit()
      rememberSurroundings(c, editor, now)
      editor.apply()
    }
  }

  /**
   * Returns true only when it hands off a move. The fix must be newer than placeAt and at least 20
   * km from the place. It must also not repeat a handoff made after the place was set: with a
   * handoff at 12:00 at point A, a fix 5 km from A at 12:10 is ignored, but at 12:40 it is handed
   * off.
   */
  fun consider(c: Context, location: Location): Boolean {
    if (!enabled(c)) return false
    val p = prefs(c)
    if (!p.contains("placeLat")) return false
    if (location.time <= p.getLong("placeAt", 0L)) return false
    if (meters(
        Double.fromBits(p.getLong("placeLat", 0L)),
        Double.fromBits(p.getLong("placeLng", 0L)),
        location.latitude,
        location.longitude,
    ) < MOVE_METERS) return false
    val now = System.currentTimeMillis()
    val handoffAt = p.getLong("handoffAt", 0L)
    if (now - handoffAt < HANDOFF_GAP_MS &&
        p.getLong("placeAt", 0L) <= handoffAt &&
        meters(
            Double.fromBits(p.getLong("handoffLat", 0L)),
            Double.fromBits(p.getLong("handoffLng", 0L)),
            location.latitude,
            location.longitude,
        ) < MOVE_METERS) {
      return false
    }
    // The handoff is recorded before the update is queued, so checkNow can redo it from these
    // values.
    p.edit()
        .putLong("handoffAt", now)
        .putLong("handoffFixAt", location.time)
        .putLong("handoffLat", location.latitude.toRawBits())
        .putLong("handoffLng", location.longitude.toRawBits())
        .apply()
    Log.i(TAG, "a move of 20 km or more: starting the app's own update")
    startUpdate(c, location.latitude, location.longitude, location.time, again = false, delaySeconds = 0L)
    return true
  }

  /**
   * The unique name with REPLACE means a newer fix replaces an update that is still pending.
   */
  private fun startUpdate(
      c: Context,
      latitude: Double,
      longitude: Double,
      fixTime: Long,
      again: Boolean,
      delaySeconds: Long,
  ) {
    val scheduler = WorkManager.getInstance(c)
    val request = OneTimeWorkRequest.Builder(LocationMovedWorker::class.java)
    // The worker reads the fix from the request's input data.
    request.setInputData(
        workDataOf(
            "latitude" to latitude,
            "longitude" to longitude,
            "timestamp" to fixTime,
            "again" to again,
        ))
    scheduler.enqueueUniqueWork(
        WORK_MOVED,
        ExistingWorkPolicy.REPLACE,
        request.setInitialDelay(delaySeconds, TimeUnit.SECONDS).build(),
    )
  }

  /**
   * Blocks the calling thread for up to 30 seconds while the callback runs on the main thread, so
   * it must not be called from the main thread. It returns null on timeout, failure or a missing
   * provider.
   */
  private fun currentLocation(c: Context, manager: LocationManager): Location? {
    val provider = enabledProvider(manager) ?: return null
    val latch = CountDownLatch(1)
    var found: Location? = null
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val cancel = CancellationSignal()
        manager.getCurrentLocation(provider, cancel, c.mainExecutor) { fixed ->
          found = fixed
          latch.countDown()
        }
        if (!latch.await(ACTIVE_WAIT_MS, TimeUnit.MILLISECONDS)) cancel.cancel()
      } else {
        val one =
            object : LocationListener {
              override fun onLocationChanged(location: Location) {
                found = location
                latch.countDown()
              }

              @Deprecated("Deprecated in Java")
              override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

              override fun onProviderEnabled(provider: String) {}

              override fun onProviderDisabled(provider: String) {}
            }
        manager.requestSingleUpdate(provider, one, Looper.getMainLooper())
        if (!latch.await(ACTIVE_WAIT_MS, TimeUnit.MILLISECONDS)) manager.removeUpdates(one)
      }
    } catch (e: Throwable) {
      Log.w(TAG, "the one request failed", e)
    }
    return found
  }

  /**
   * Fused is preferred from Android 12, then network, then GPS; a provider whose check throws
   * counts as disabled.
   */
  private fun enabledProvider(manager: LocationManager): String? {
    val order =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          arrayOf(LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
        } else {
          arrayOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
        }
    return order.firstOrNull {
      try {
        manager.isProviderEnabled(it)
      } catch (e: RuntimeException) {
        false
      }
    }
  }

  private fun meters(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Float {
    val out = FloatArray(1)
    Location.distanceBetween(aLat, aLng, bLat, bLng, out)
    return out[0]
  }

  /**
   * Yields the network's two-letter country code in upper case, or null when it is absent,
   * malformed or unreadable.
   */
  private fun networkCountry(c: Context): String? =
      try {
        (c.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)
            ?.networkCountryIso
            ?.takeIf { it.length == 2 }
            ?.uppercase(Locale.ROOT)
      } catch (e: Throwable) {
        null
      }

  /**
   * Keeps the fix with the latest time across these providers, skipping any provider that throws.
   */
  private fun newestLastKnown(manager: LocationManager): Location? {
    var newest: Location? = null
    for (provider in arrayOf("fused", "gps", "network", "passive")) {
      try {
        val fix = manager.getLastKnownLocation(provider) ?: continue
        if (newest == null || fix.time > newest.time) newest = fix
      } catch (e: RuntimeException) {}
    }
    return newest
  }

  /**
   * The passive provider only receives fixes that other requests produce, and sends them to the
   * receiver through the PendingIntent.
   */
  private fun listen(c: Context) {
    (c.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        .requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, PASSIVE_MIN_MS, PASSIVE_MIN_METERS, pendingIntent(c))
  }

  /**
   * The offset includes daylight saving at the given instant, for example 120 for UTC+2.
   */
  private fun offsetMinutes(now: Long): Int = TimeZone.getDefault().getOffset(now) / 60000

  private fun rememberSurroundings(c: Context, editor: SharedPreferences.Editor, now: Long) {
    editor.putString("country", networkCountry(c))
        .putString("zone", TimeZone.getDefault().id)
        .putInt("offset", offsetMinutes(now))
  }

  private fun granted(c: Context, permission: String): Boolean =
      ContextCompat.checkSelfPermission(c, permission) == PackageManager.PERMISSION_GRANTED

  /**
   * Request code, component and action never change, so every call matches the same PendingIntent.
   * FLAG_MUTABLE from Android 12 lets the system attach the location to the intent.
   */
  private fun pendingIntent(c: Context): PendingIntent {
    val flags =
        PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
    return PendingIntent.getBroadcast(
        c,
        0,
        Intent(c, BackgroundLocationReceiver::class.java).setAction(ACTION_PASSIVE),
        flags,
    )
  }

  private fun prefs(c: Context): SharedPreferences =
      c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
