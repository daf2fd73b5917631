/*
 * Serves the device position to the app's JavaScript through callbacks and device events.
 * `requestAuthorization` checks for the location permission and asks for it only when it is
 * missing. `getCurrentPosition` returns a recent last-known fix, or else listens for one fix, with
 * an optional timeout. `startObserving` keeps a single listener in `watching` that emits every fix
 * until `stopObserving` removes it. All listeners and the timeout run on the main looper, so their
 * shared flags are never touched from two threads at once.
 */
package com.dorvatro.geolocation

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.core.PermissionAwareActivity

/**
 * The device's position for the app's JavaScript ("Geolocation"): one fix, or fixes as it moves
 * ("geolocationDidChange"); failures come as [PositionError] maps.
 */
class GeolocationModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * A getter, so the service is looked up on every use.
     */
    private val locations get() = reactApplicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Used only to post the one-shot timeout.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * At most one observing listener; `startObserving` replaces it.
     */
    private var watching: LocationListener? = null

    override fun getName() = "Geolocation"

    /**
     * Either the fine or the coarse permission is enough.
     */
    private fun permitted() = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        .any { ContextCompat.checkSelfPermission(reactApplicationContext, it) == PackageManager.PERMISSION_GRANTED }

    /** The best enabled provider: GPS for high accuracy, else the network's. */
    private fun provider(highAccuracy: Boolean): String? {
        val order = if (highAccuracy) listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        else listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
        // Example: with high accuracy the order is GPS, network, then passive. A provider that
        // throws when queried counts as disabled.
        return (order + LocationManager.PASSIVE_PROVIDER).firstOrNull { runCatching { locations.isProviderEnabled(it) }.getOrDefault(false) }
    }

    /** Asks for the location permission; success() once granted, error() otherwise. */
    @ReactMethod
    fun requestAuthorization(success: Callback?, error: Callback?) {
        // When the permission is already held, success comes at once and no dialog is shown.
        if (permitted()) {
            success?.invoke()
            return
        }
        // A missing activity, or one that cannot ask for permissions, ends in ACTIVITY_NULL.
        val activity = reactApplicationContext.currentActivity as? PermissionAwareActivity
        if (activity == null) {
            error?.invoke(PositionError.buildError(PositionError.ACTIVITY_NULL, "No activity to ask from"))
            return
        }
        // The listener returns true only for this module's request code, so results for other
        // requests are left alone.
        activity.requestPermissions(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST,
        ) { code, _, results ->
            if (code != REQUEST) return@requestPermissions false
            // Any one grant counts, so coarse location alone succeeds.
            if (results.any { it == PackageManager.PERMISSION_GRANTED }) success?.invoke()
            else error?.invoke(PositionError.buildError(PositionError.PERMISSION_DENIED, "Location permission was not granted"))
            true
        }
    }

    /**
     * The configuration is accepted and ignored.
     */
    @ReactMethod
    fun setConfiguration(config: ReadableMap) {}

    /** One position: a known fix no older than maximumAge, else a fresh one within timeout. */
    @SuppressLint("MissingPermission")
    @ReactMethod
    fun getCurrentPosition(options: ReadableMap?, success: Callback, error: Callback) {
        if (!permitted()) return error.invoke(PositionError.buildError(PositionError.PERMISSION_DENIED, "Location permission was not granted"))
        val high = options?.takeIf { it.hasKey("enableHighAccuracy") }?.getBoolean("enableHighAccuracy") ?: false
        // A missing timeout becomes Long.MAX_VALUE, which means no timer is posted. Fractional
        // milliseconds are dropped.
        val timeout = options?.takeIf { it.hasKey("timeout") }?.getDouble("timeout")?.toLong() ?: Long.MAX_VALUE
        // With no maximumAge, any last-known fix is accepted. Example: a fix 5 000 ms old passes a
        // maximumAge of 10 000.
        val maximumAge = options?.takeIf { it.hasKey("maximumAge") }?.getDouble("maximumAge") ?: Double.POSITIVE_INFINITY
        val provider = provider(high)
            ?: return error.invoke(PositionError.buildError(PositionError.POSITION_UNAVAILABLE, "No location provider is on"))
        // A lookup that throws counts as no fix.
        val known = runCatching { locations.getLastKnownLocation(provider) }.getOrNull()
        if (known != null && System.currentTimeMillis() - known.time <= maximumAge) return success.invoke(positionOf(known))
        // Shared by the listener and the timeout; whichever runs first calls its callback, and the
        // other does nothing.
        var settled = false
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                if (settled) return
                settled = true
                // Removing the listener makes it a one-fix request.
                locations.removeUpdates(this)
                success.invoke(positionOf(location))
            }
            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
        // With zero time and distance filters, the first fix is delivered as soon as the provider
        // has one.
        locations.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
        // The posted timer is not cancelled when a fix arrives; `settled` turns it into a no-op
        // instead.
        if (timeout != Long.MAX_VALUE) main.postDelayed({
            if (settled) return@postDelayed
            settled = true
            locations.removeUpdates(listener)
            error.invoke(PositionError.buildError(PositionError.TIMEOUT, "No position within ${timeout}ms"))
        }, timeout)
    }

    /** Sends "geolocationDidChange" with each new fix until [stopObserving]. */
    @SuppressLint("MissingPermission")
    @ReactMethod
    fun startObserving(options: ReadableMap?) {
        // Observing has no callbacks, so its failures go out as "geolocationError" events.
        if (!permitted()) return emit("geolocationError", PositionError.buildError(PositionError.PERMISSION_DENIED, "Location permission was not granted"))
        val high = options?.takeIf { it.hasKey("enableHighAccuracy") }?.getBoolean("enableHighAccuracy") ?: false
        // The defaults are 100 m between fixes and 1000 ms between updates.
        val distance = options?.takeIf { it.hasKey("distanceFilter") }?.getDouble("distanceFilter")?.toFloat() ?: 100f
        val interval = options?.takeIf { it.hasKey("interval") }?.getDouble("interval")?.toLong() ?: 1000L
        val provider = provider(high)
            ?: return emit("geolocationError", PositionError.buildError(PositionError.POSITION_UNAVAILABLE, "No location provider is on"))
        // This runs after the checks, so a start that fails keeps the old watcher. A start that
        // succeeds always replaces it.
        stopObserving()
        val listener = LocationListener { emit("geolocationDidChange", positionOf(it)) }
        watching = listener
        locations.requestLocationUpdates(provider, interval, distance, listener, Looper.getMainLooper())
    }

    @ReactMethod
    fun stopObserving() {
        // Does nothing when no watcher is active.
        watching?.let { locations.removeUpdates(it) }
        watching = null
    }

    /**
     * A no-op kept for the JavaScript event emitter, which calls it.
     */
    @ReactMethod
    fun addListener(eventName: String) {}

    /**
     * A no-op, like `addListener`.
     */
    @ReactMethod
    fun removeListeners(count: Double) {}

    /**
     * Events are dropped while no React instance is active.
     */
    private fun emit(event: String, data: WritableMap) {
        if (!reactApplicationContext.hasActiveReactInstance()) return
        reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(event, data)
    }

    companion object {
        /**
         * The request code that the permission listener matches to recognise this module's own
         * result.
         */
        private const val REQUEST = 0x6E0

        /** A fix as the app reads it: coords and its time. */
        fun positionOf(location: Location): WritableMap = Arguments.createMap().apply {
            putMap("coords", Arguments.createMap().apply {
                putDouble("latitude", location.latitude)
                putDouble("longitude", location.longitude)
                putDouble("altitude", location.altitude)
                putDouble("accuracy", location.accuracy.toDouble())
                putDouble("heading", location.bearing.toDouble())
                putDouble("speed", location.speed.toDouble())
            })
            putDouble("timestamp", location.time.toDouble())
            // On S and later, the newer mock check is used; earlier versions use the older one.
            putBoolean("mocked", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock else location.isFromMockProvider)
        }
    }
}
