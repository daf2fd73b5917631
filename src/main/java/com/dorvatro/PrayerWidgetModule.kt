package com.dorvatro

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import com.dorvatro.glance.WidgetSample
import com.dorvatro.specs.NativePrayerWidgetSpec
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** How the app's JavaScript hands the widgets their data and look, and takes back what they queued. */
class PrayerWidgetModule(context: ReactApplicationContext) : NativePrayerWidgetSpec(context) {

    private val ctx get() = reactApplicationContext
    private val prefs get() = ctx.getSharedPreferences(PrayerWidgetProvider.PREFS, Context.MODE_PRIVATE)

    /** Stores [values] where the widgets read them and redraws them. */
    private fun store(promise: Promise, values: SharedPreferences.Editor.() -> Unit) {
        if (!prefs.edit().apply(values).commit()) return promise.reject("E_WIDGET", "The widget settings could not be saved")
        PrayerWidgetProvider.requestUpdate(ctx)
        promise.resolve(true)
    }

    /** The older form of [setDataV2]: the widgets read only schema-2 payloads. */
    override fun setData(dataJson: String, promise: Promise) = setDataV2(dataJson, "", promise)

    /** Stores the payload that every widget reads, hands it to the watch and redraws the widgets. */
    override fun setDataV2(dataJson: String, healthJson: String, promise: Promise) {
        if (!prefs.edit().putString("payload_v2", dataJson).commit()) return promise.reject("E_WIDGET", "The payload could not be saved")
        GarminWatch.onPayloadWritten(ctx)
        PrayerWidgetProvider.requestUpdate(ctx)
        promise.resolve(true)
    }

    override fun setWidgetSkySchedule(skyJson: String, promise: Promise) = store(promise) { putString("widget_sky_schedule", skyJson) }

    override fun takeLogQueue(promise: Promise) =
        promise.resolve(JSONArray(WidgetLogQueue.take(ctx).map { it.toJson() }).toString())

    override fun takeTasbihQueue(promise: Promise) =
        promise.resolve(JSONArray(WidgetTasbihQueue.take(ctx).map { it.toJson() }).toString())

    /** The app's look as the widgets follow it: dark or light, and its language. */
    override fun setUiHints(jsonString: String, isDark: Boolean, promise: Promise) {
        val language = runCatching { JSONObject(jsonString).optString("language") }.getOrDefault("")
        store(promise) { putString("ui_hints", jsonString).putBoolean("widget_app_dark", isDark).putString("ui_language", language) }
    }

    /** Draws the small, strip and tall previews [size] px wide into PNG files; resolves each one's uri and size. */
    override fun renderPreviews(size: Double, promise: Promise) {
        try {
            val look = WidgetPreviewCard.storedLook(ctx)
            val sample = WidgetSample.of(ctx)
            val dir = File(ctx.cacheDir, "widget-previews").apply { mkdirs() }
            val out = Arguments.createArray()
            for (kind in WidgetPreviewCard.Kind.entries) {
                val bitmap = WidgetPreviewCard.bitmap(ctx, listOf(kind), look, sample, size.toInt().coerceAtLeast(200))
                val file = File(dir, "${kind.name.lowercase()}.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                out.pushMap(Arguments.createMap().apply {
                    putString("kind", kind.name.lowercase())
                    putString("uri", "file://" + file.absolutePath)
                    putInt("width", bitmap.width)
                    putInt("height", bitmap.height)
                })
            }
            promise.resolve(out)
        } catch (e: Exception) {
            promise.reject("E_PREVIEW", e.message, e)
        }
    }

    override fun getAndroidWidgetAppearance(promise: Promise) {
        val style = readWidgetStyle(prefs)
        promise.resolve(Arguments.createMap().apply {
            putDouble("glassOpacity", style.bgOpacity / 100.0)
            putString("highlightId", style.highlightId)
            putString("highlightHex", style.highlightHex)
            putString("appLook", prefs.getString("widget_app_look", "system"))
            putString("appLookKey", prefs.getString("widget_app_look_key", ""))
            putBoolean("isDark", PrayerWidgetProvider.isNight(ctx))
            putBoolean("highContrast", prefs.getBoolean("widget_high_contrast", false))
            putString("background", style.skyBg)
            putString("sky", style.skyAccent)
        })
    }

    /** [glassOpacity] 0..1 is the cards' opacity; the rest is the app's look ([setAndroidWidgetAppLook]). */
    override fun setAndroidWidgetAppearance(
        glassOpacity: Double, appLook: String, appLookKey: String, isDark: Boolean, highContrast: Boolean, promise: Promise,
    ) = store(promise) {
        putInt("widget_bg_opacity", Math.round(glassOpacity.coerceIn(0.0, 1.0) * 100).toInt())
        appLook(appLook, appLookKey, isDark, highContrast)
    }

    override fun setAndroidWidgetAppLook(appLook: String, appLookKey: String, isDark: Boolean, highContrast: Boolean, promise: Promise) =
        store(promise) { appLook(appLook, appLookKey, isDark, highContrast) }

    /** "system" follows the phone's dark mode; any other look is dark or light as [isDark] says. */
    private fun SharedPreferences.Editor.appLook(appLook: String, key: String, isDark: Boolean, highContrast: Boolean) {
        putString("widget_app_look", appLook).putString("widget_app_look_key", key)
            .putBoolean("widget_follow_phone", appLook == "system").putBoolean("widget_app_dark", isDark)
            .putBoolean("widget_high_contrast", highContrast)
    }

    /** The cards' colour: [kind] "sky" takes [sky] ("#RRGGBB"), or the sky schedule's colour when it is blank. */
    override fun setAndroidWidgetBackground(kind: String, sky: String, promise: Promise) =
        store(promise) { putString("widget_sky_bg", skyValue(kind, sky)) }

    /** The accent's colour, as [setAndroidWidgetBackground]. */
    override fun setAndroidWidgetSky(kind: String, sky: String, promise: Promise) =
        store(promise) { putString("widget_sky_accent", skyValue(kind, sky)) }

    private fun skyValue(kind: String, sky: String) = if (kind == "sky") sky.ifBlank { "schedule" } else ""

    override fun getAndroidPrayerWidgetDisplay(promise: Promise) {
        val display = PrayerWidgetDisplay.read(ctx)
        promise.resolve(Arguments.createMap().apply {
            putString("layout", if (display.showTable) "table" else "next")
            putBoolean("showLocation", display.showLocation)
            putBoolean("showCountdown", display.showCountdown)
            putDouble("timeScale", display.timeScale.toDouble())
        })
    }

    /** The prayer card's layout: "table" shows the day's times, another shows the next prayer alone. */
    override fun setAndroidPrayerWidgetDisplay(
        layout: String, separateNextSalah: Boolean, separatePreviousSalah: Boolean, showSunnahTimes: Boolean,
        iqamahRequestsCount: Double, iqamahFetchLimit: Double, promise: Promise,
    ) = store(promise) { putBoolean("widget_show_table", layout == "table") }
}
