/*
 * Exposes FoldPostureModule to React Native as this package's only native module, with no view
 * managers.
 */
package com.dorvatro

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Package entry for the foldable-posture bridge. */
class FoldPosturePackage : ReactPackage {
    /**
     * Builds a new module for each React context it is given.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(FoldPostureModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
