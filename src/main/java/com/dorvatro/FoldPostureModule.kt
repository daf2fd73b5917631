/*
 * Turns Jetpack WindowManager fold data into React Native events. When the host resumes, a layout
 * listener is registered on the UI thread. Each WindowLayoutInfo it delivers becomes a map with
 * bounds in dp, which is cached in latest and emitted when a React instance is active. read
 * resolves a copy of that cache. onHostDestroy and invalidate remove the listener and clear
 * adapter, so a later resume registers it again.
 */
package com.dorvatro

import androidx.core.content.ContextCompat
import androidx.core.util.Consumer
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.dorvatro.specs.NativeMihrabFoldPostureSpec

/**
 * Reports foldable-hinge posture ("MihrabFoldPosture") to JS via Jetpack WindowManager.
 * Emits FoldPosture events {state: "flat"|"half"|"none", orientation, separating, left/top/right/bottom(dp)}.
 * Safe no-op (state "none") on non-foldables or missing Jetpack WindowManager — any throw is swallowed.
 */
class FoldPostureModule(reactContext: ReactApplicationContext) :
    NativeMihrabFoldPostureSpec(reactContext), LifecycleEventListener {

    companion object {
        const val NAME = "MihrabFoldPosture"
        const val EVENT = "FoldPosture"
    }

    /**
     * Starts as {state: "none"}, so read before any layout update resolves to that.
     */
    private var latest: WritableMap = none()
    /**
     * Set only after registration succeeds; it also stops onHostResume from registering a second
     * time.
     */
    private var adapter: WindowInfoTrackerCallbackAdapter? = null

    /**
     * Held in a field because removal in onHostDestroy needs this same instance.
     */
    private val listener = Consumer<WindowLayoutInfo> { info ->
        publish(info)
    }

    init {
        reactContext.addLifecycleEventListener(this)
    }

    override fun getName(): String = NAME

    private fun publish(info: WindowLayoutInfo) {
        val activity = reactApplicationContext.currentActivity
        // With no activity the divisor is 1, so bounds then stay in raw pixels; at density 2.75 a
        // left edge of 1100 px becomes 400 dp.
        val density = activity?.resources?.displayMetrics?.density ?: 1f
        // Only the first folding feature is reported, and none means state "none".
        val feature = info.displayFeatures.filterIsInstance<FoldingFeature>().firstOrNull()
        val map: WritableMap = if (feature == null) {
            none()
        } else {
            Arguments.createMap().apply {
                // Any state other than HALF_OPENED is reported as "flat".
                putString(
                    "state",
                    if (feature.state == FoldingFeature.State.HALF_OPENED) "half" else "flat"
                )
                putString(
                    "orientation",
                    if (feature.orientation == FoldingFeature.Orientation.VERTICAL) "vertical"
                    else "horizontal"
                )
                putBoolean("separating", feature.isSeparating)
                val b = feature.bounds
                putDouble("left", b.left / density.toDouble())
                putDouble("top", b.top / density.toDouble())
                putDouble("right", b.right / density.toDouble())
                putDouble("bottom", b.bottom / density.toDouble())
            }
        }
        latest = map
        // latest is updated even without an active instance, so read still sees the newest
        // posture.
        if (reactApplicationContext.hasActiveReactInstance()) {
            reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(EVENT, copy(map))
        }
    }

    override fun onHostResume() {
        if (adapter != null) return
        val activity = reactApplicationContext.currentActivity ?: return
        // Register the layout listener on the UI thread.
        UiThreadUtil.runOnUiThread {
            // If anything throws, adapter stays null, so the next onHostResume tries again.
            try {
                val created = WindowInfoTrackerCallbackAdapter(
                    WindowInfoTracker.getOrCreate(activity)
                )
                // Updates arrive on the activity's main executor, so publish runs on the main
                // thread.
                created.addWindowLayoutInfoListener(activity, ContextCompat.getMainExecutor(activity), listener)
                adapter = created
            } catch (_: Throwable) {
                // Non-fatal: keep state "none".
            }
        }
    }

    override fun onHostPause() {}

    override fun onHostDestroy() {
        // After adapter is cleared, the next resume registers a fresh adapter.
        adapter?.removeWindowLayoutInfoListener(listener)
        adapter = null
    }

    // A reload tears the context down without onHostDestroy, so the listener is removed here too.
    override fun invalidate() {
        onHostDestroy()
        super.invalidate()
    }

    @ReactMethod
    override fun read(promise: Promise) {
        // A copy is resolved, so the cached map itself is never passed to JS.
        promise.resolve(copy(latest))
    }

    // Standard RN emitter hooks (no-op; we emit directly).
    @ReactMethod
    override fun addListener(eventName: String) {}

    @ReactMethod
    override fun removeListeners(count: Double) {}

    private fun none(): WritableMap =
        Arguments.createMap().apply { putString("state", "none") }

    /**
     * merge fills a new map, so emit and resolve each get their own instance.
     */
    private fun copy(m: WritableMap): WritableMap =
        Arguments.createMap().apply { merge(m) }
}
