/*
 * Forwards JavaScript calls to the GarminWatch helper, always passing the application context
 * except for the two install calls, which prefer the foreground activity. Setters resolve with
 * nothing, while configure and sendNow hand back whatever GarminWatch.send returns, and status and
 * pairedDevices turn helper results into React maps and arrays. The module keeps no state of its
 * own; every value status reports is read from GarminWatch on each call.
 */
package com.dorvatro

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.dorvatro.specs.NativeGarminWatchSpec

// Garmin watch bridge. Thin pass-through to GarminWatch; every call resolves its
// promise, or rejects it with E_GARMIN when GarminWatch throws.
class GarminWatchModule(private val reactContext: ReactApplicationContext) :
    NativeGarminWatchSpec(reactContext) {

    /**
     * Returns the same constant that MihrabPackage uses as its lookup key, so the registered name
     * and the reported name stay equal.
     */
    override fun getName(): String = NAME

    companion object {
        const val NAME = "GarminWatch"
    }

    /**
     * Settings are stored first and a send follows straight after; if configure throws, the send
     * is skipped and the promise is rejected.
     */
    override fun configure(enabled: Boolean, address: String?, promise: Promise) {
        try {
            GarminWatch.configure(reactContext, enabled, address)
            promise.resolve(GarminWatch.send(reactContext, true))
        } catch (e: Exception) {
            promise.reject("E_GARMIN", e.message, e)
        }
    }

    override fun status(promise: Promise) {
        try {
            val map: WritableMap = Arguments.createMap()
            map.putBoolean("enabled", GarminWatch.enabled(reactContext))
            map.putString("address", GarminWatch.address(reactContext))
            map.putString("gadgetbridge", GarminWatch.gadgetbridgePackage(reactContext))
            map.putBoolean("bundledFace", GarminWatch.hasBundledFace(reactContext))
            map.putBoolean("bundledWidget", GarminWatch.hasBundled(reactContext, "widget"))
            map.putBoolean("bundledField", GarminWatch.hasBundled(reactContext, "field"))
            map.putString("lastResult", GarminWatch.lastResult(reactContext))
            // Bridge maps have no long type, so the timestamp is widened to a double, which
            // JavaScript receives as an ordinary number.
            map.putDouble("lastResultAt", GarminWatch.lastResultAt(reactContext).toDouble())
            promise.resolve(map)
        } catch (e: Exception) { promise.reject("E_GARMIN", e.message, e) }
    }

    override fun installApp(kind: String, promise: Promise) {
        try {
            // With no activity in front, the application context is passed instead, so install
            // always gets a non-null context.
            promise.resolve(
                GarminWatch.install(reactContext.currentActivity ?: reactContext, kind)
            )
        } catch (e: Exception) { promise.reject("E_GARMIN", e.message, e) }
    }

    override fun installFace(promise: Promise) {
        try {
            promise.resolve(GarminWatch.installFace(reactContext.currentActivity ?: reactContext))
        } catch (e: Exception) { promise.reject("E_GARMIN", e.message, e) }
    }

    override fun setAccent(hex: String, promise: Promise) {
        try { GarminWatch.setAccent(reactContext, hex); promise.resolve(null) }
        catch (e: Exception) { promise.reject("E_GARMIN", e.message, e) }
    }

    override fun setFahrenheit(fahrenheit: Boolean, promise: Promise) {
        try { GarminWatch.setFahrenheit(reactContext, fahrenheit); promise.resolve(null) }
        catch (e: Exception) { promise.reject("E_GARMIN", e.message, e) }
    }

    override fun setOptions(flagsNumber: Double, promise: Promise) {
        try {
            // JavaScript numbers arrive as Double; toInt drops any fraction (3.9 becomes 3),
            // clamps values beyond the Int range and turns NaN into 0.
            GarminWatch.setOptions(reactContext, flagsNumber.toInt()); promise.resolve(null)
        } catch (e: Exception) { promise.reject("E_GARMIN", e.message, e) }
    }

    override fun sendNow(promise: Promise) {
        // Makes the same send call, with the same true argument, that configure makes after saving
        // settings.
        try { promise.resolve(GarminWatch.send(reactContext, true)) }
        catch (e: Exception) { promise.reject("E_GARMIN", e.message, e) }
    }

    override fun pairedDevices(promise: Promise) {
        try {
            // Resolving null instead of an empty array lets JavaScript tell "cannot list" apart
            // from "none paired".
            if (!GarminWatch.canListPaired(reactContext)) { promise.resolve(null); return }
            val out: WritableArray = Arguments.createArray()
            for (device in GarminWatch.pairedDevices(reactContext)) {
                val map: WritableMap = Arguments.createMap()
                map.putString("name", device.name)
                map.putString("address", device.address)
                map.putBoolean("garmin", device.garmin)
                // Each device becomes one map with name, address and garmin keys, in the order
                // pairedDevices returns them.
                out.pushMap(map)
            }
            promise.resolve(out)
        } catch (e: Exception) { promise.reject("E_GARMIN", e.message, e) }
    }
}
