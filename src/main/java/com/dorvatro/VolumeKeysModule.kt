package com.dorvatro

import android.view.KeyEvent
import com.dorvatro.specs.NativeMihrabVolumeKeysSpec
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.lang.ref.WeakReference

/** While captured, the volume keys pressed in MainActivity go to the app as events instead of changing the volume. */
class VolumeKeysModule(context: ReactApplicationContext) : NativeMihrabVolumeKeysSpec(context) {

    override fun setCaptured(captured: Boolean) {
        current = WeakReference(this)
        Companion.captured = captured
    }

    override fun addListener(eventName: String) {}

    override fun removeListeners(count: Double) {}

    private fun emit(key: String) {
        if (!reactApplicationContext.hasActiveReactInstance()) return
        reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(EVENT, Arguments.createMap().apply { putString("key", key) })
    }

    companion object {
        const val EVENT = "MihrabVolumeKey"

        @Volatile private var captured = false
        private var current = WeakReference<VolumeKeysModule>(null)

        /** MainActivity's key presses: true when a captured volume key was taken (sent once, on its press). */
        fun onKey(keyCode: Int, event: KeyEvent): Boolean {
            val key = when (keyCode) {
                KeyEvent.KEYCODE_VOLUME_UP -> "up"
                KeyEvent.KEYCODE_VOLUME_DOWN -> "down"
                else -> return false
            }
            val module = current.get()
            if (!captured || module == null) return false
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) module.emit(key)
            return true
        }
    }
}
