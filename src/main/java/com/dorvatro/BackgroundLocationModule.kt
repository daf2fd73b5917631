/*
 * Exposes the BackgroundLocation object to JavaScript as the module named "BackgroundLocation".
 * Each bridge method passes the React application context straight to the matching
 * BackgroundLocation call. Results go back through promises.
 */
package com.dorvatro

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.dorvatro.specs.NativeBackgroundLocationSpec

class BackgroundLocationModule(
    private val reactContext: ReactApplicationContext
) : NativeBackgroundLocationSpec(reactContext) {

    override fun getName() = "BackgroundLocation"

    /**
     * Resolves a map of three flags, each read fresh from BackgroundLocation when called, so none
     * is cached here.
     */
    override fun status(promise: Promise) {
        val out = Arguments.createMap()
        out.putBoolean("offered", BackgroundLocation.offered(reactContext))
        out.putBoolean("enabled", BackgroundLocation.enabled(reactContext))
        out.putBoolean("permitted", BackgroundLocation.permitted(reactContext))
        promise.resolve(out)
    }

    /**
     * Resolves true only if the feature is both enabled and permitted after the change, so
     * enabling without permission resolves false.
     */
    override fun setEnabled(on: Boolean, promise: Promise) {
        BackgroundLocation.setEnabled(reactContext, on)
        promise.resolve(
            BackgroundLocation.enabled(reactContext)
                && BackgroundLocation.permitted(reactContext)
        )
    }

    override fun confirmPlace() {
        BackgroundLocation.confirmPlace(reactContext)
    }

    override fun setPlace(latitude: Double, longitude: Double) {
        BackgroundLocation.setPlace(reactContext, latitude, longitude)
    }

    /**
     * This and removeListeners do nothing, so the module keeps no count of listeners.
     */
    override fun addListener(eventName: String) {}

    override fun removeListeners(count: Double) {}
}
