/*
 * Supplies React Native with one native module, a GeolocationModule built from the bridge's
 * application context, and registers no view managers.
 */
package com.dorvatro.geolocation

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers the [GeolocationModule] with the bridge so the `Geolocation` module resolves.
 */
class GeolocationPackage : ReactPackage {
    /**
     * Each call builds a new module bound to the context passed in, so separate bridge contexts
     * never share an instance.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(GeolocationModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
