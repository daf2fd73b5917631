package com.dorvatro

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import com.dorvatro.specs.NativeCompassModuleSpec
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import kotlin.math.abs

/** The heading from the device's rotation sensor, sent to the app as "CompassHeading" events. */
class CompassModule(context: ReactApplicationContext) : NativeCompassModuleSpec(context), SensorEventListener {

    private val sensors get() = reactApplicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private var intervalMs = 0L
    private var filterDegrees = 0.0
    private var lastAt = 0L
    private var lastHeading: Double? = null

    override fun addListener(eventName: String) {}

    override fun removeListeners(count: Double) {}

    /** Sends the heading at most every [intervalMs] ms, and only once it moved by [headingFilterDegrees]. */
    override fun startUpdates(intervalMs: Double, headingFilterDegrees: Double) {
        this.intervalMs = intervalMs.toLong().coerceAtLeast(0)
        this.filterDegrees = headingFilterDegrees.coerceAtLeast(0.0)
        lastHeading = null
        lastAt = 0L
        val sensor = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) ?: return
        sensors.unregisterListener(this)
        sensors.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
    }

    override fun stopUpdates() = sensors.unregisterListener(this)

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor?.type != Sensor.TYPE_ROTATION_VECTOR) return
        val now = SystemClock.elapsedRealtime()
        if (lastHeading != null && now - lastAt < intervalMs) return
        val heading = headingOf(event.values)
        val last = lastHeading
        if (last != null && angleBetween(last, heading) < filterDegrees) return
        lastHeading = heading
        lastAt = now
        if (!reactApplicationContext.hasActiveReactInstance()) return
        reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(EVENT, Arguments.createMap().apply { putDouble("heading", heading) })
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /** Whether the device has the sensor that gives a heading. */
    override fun sensorsAccess(promise: Promise) =
        promise.resolve(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null)

    override fun hasSystemCompass(promise: Promise) = promise.resolve(systemCompass() != null)

    /** Opens the phone maker's compass app; false when it has none. */
    override fun openSystemCompass(promise: Promise) {
        val open = systemCompass() ?: return promise.resolve(false)
        reactApplicationContext.startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        promise.resolve(true)
    }

    private fun systemCompass(): Intent? = COMPASS_APPS.firstNotNullOfOrNull {
        reactApplicationContext.packageManager.getLaunchIntentForPackage(it)
    }

    companion object {
        const val EVENT = "CompassHeading"

        /** The compass apps that phone makers install. */
        private val COMPASS_APPS = listOf("com.miui.compass", "com.huawei.compass", "com.oneplus.compass", "com.coloros.compass")

        /** The azimuth of a rotation vector, in degrees from north, 0..360. */
        fun headingOf(rotation: FloatArray): Double {
            val matrix = FloatArray(9)
            SensorManager.getRotationMatrixFromVector(matrix, rotation)
            val orientation = FloatArray(3)
            SensorManager.getOrientation(matrix, orientation)
            return (Math.toDegrees(orientation[0].toDouble()) + 360.0) % 360.0
        }

        /** The smaller angle between two headings; 350 and 10 are 20 apart. */
        fun angleBetween(a: Double, b: Double): Double = abs(a - b).let { if (it > 180) 360 - it else it }
    }
}
