package com.dorvatro

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.dorvatro.contract.WallClock
import com.dorvatro.contract.WidgetContract

import java.io.File

import kotlin.math.abs

import org.json.JSONArray
import org.json.JSONObject


/**
 * Pushes prayer times to a Garmin watch through Gadgetbridge's [ACTION]
 * broadcast, addressed to each of the Connect IQ apps in [APP_IDS].
 *
 * ## The frame
 *
 * The layout is fixed: always send everything, missing values zero.
 *
 * Time values are epoch seconds, one per Fajr, Sunrise, Dhuhr, Asr,
 * Maghrib, Isha for today and the following days, then
 *
 * v — Version of the frame
 * t — the epochs
 * h12 — 12- or 24-hour clock
 * f — fahrenheit
 * a — accent colour, RGB24
 */
object GarminWatch {

    /** The Mihrab Connect IQ watch face. */
    const val FACE_APP_ID = "ce7d1151-6b87-42a1-b561-364b45404b37"

    /**
     * The Connect IQ data-field app.
     */
    const val FIELD_APP_ID = "d58b7cb1-c37b-4629-92b1-4720b95ac49b"

    /** The Connect IQ widget app. */
    const val WIDGET_APP_ID = "ff148f06-923b-45ec-9afe-542d6779a952"

    private val APP_ASSETS =
        mapOf("face" to "mihrab-face.prg", "widget" to "mihrab-widget.prg", "field" to "mihrab-field.prg")

    /** Every watch app each message is sent to. */
    val APP_IDS = listOf(FACE_APP_ID, FIELD_APP_ID, WIDGET_APP_ID)

    /** Which device is ours to speak to, and whether to speak at all. */
    const val PREFS_NAME = "garmin_watch"

    /** Accent used until one is chosen, and when nothing in the palette fits. */
    const val DEFAULT_ACCENT = 0x00aa55

    const val PREFS_ADDRESS = "address"

    const val PREFS_ENABLED = "enabled"

    private const val PREFS_ACCENT = "accent"

    private const val PREFS_FAHRENHEIT = "fahrenheit"

    private const val PREFS_LAST_SENT = "last_sent"

    private const val PREFS_LAST_SENT_AT = "last_sent_at"

    private const val PREFS_LAST_RESULT = "last_result"

    private const val PREFS_LAST_RESULT_AT = "last_result_at"

    private val TIME_KEYS = listOf("Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha")

    /** Days sent, starting today. */
    private const val DAYS = 3

    /** Most night markers sent in the extras. */
    private const val MAX_NIGHT = 9

    /**
     * Kind codes must stay below 60, or they would spill into the minute part of the packed night
     * value.
     */
    private val NIGHT_KINDS = mapOf("Midnight" to 1, "Lastthird" to 2, "Firstthird" to 3)

    /** Option flags sent with the extras. */
    private const val PREFS_OPTIONS = "options"

    /** Builds the times frame, or null when no day from today on is known. */
    fun message(payload: WidgetContract.Payload, nowMs: Long, fahrenheit: Boolean = false, accent: Int = DEFAULT_ACCENT): String? {
        val first = WallClock.dateKey(nowMs)
        // Only leading days before today are dropped, so this relies on payload.days being in
        // ascending date order.
        val days = payload.days.dropWhile { it.dateKey < first }.take(DAYS)
        if (days.isEmpty()) return null

        val times = JSONArray()
        for (day in days) {
            val byKey = day.prayers.associateBy { it.key }

            for (key in TIME_KEYS) {
                // Sunrise comes from day.sunrise, not from the prayers list.
                val minutes = if (key == "Sunrise") day.sunrise?.minutes else byKey[key]?.minutes
                val epochMs = minutes?.let { WallClock.epochMs(day.dateKey, it) }
                // A missing time becomes 0 so each slot keeps its position. "t" holds 6 entries
                // per day sent, between 6 and 18 in all.
                times.put(if (epochMs == null) 0 else (epochMs / 1000L).toInt())
            }
        }

        return JSONObject()
            .put("v", 2)
            .put("t", times)
            .put("h12", if (payload.clock.hour12) 1 else 0)
            .put("f", if (fahrenheit) 1 else 0)
            .put("a", accent and 0xffffff)
            .toString()
    }

    fun message(
        context: Context,
        nowMs: Long = System.currentTimeMillis(),
    ): String? {
        val wire =
            context
                .getSharedPreferences(
                    PrayerWidgetProvider.PREFS,
                    Context.MODE_PRIVATE,
                ).getString("payload_v2", null)
        // Only schema 2 payloads are read. Anything else, or an unparsable payload, gives null.
        val payload = WidgetContract.Payload.parse(wire)?.takeIf { it.schemaVersion == 2 } ?: return null

        return message(payload, nowMs, fahrenheit(context), accent(context))
    }

    /** An unchanged frame is sent again after this long. */
    private const val RESEND_AFTER_MS = 6L * 60 * 60 * 1000

    private const val TAG = "MihrabGarmin"

    private fun accent(context: Context): Int =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(PREFS_ACCENT, DEFAULT_ACCENT)

    private fun fahrenheit(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PREFS_FAHRENHEIT, false)

    private fun options(context: Context): Int =
        context
            .getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE,
            ).getInt(PREFS_OPTIONS, 0)

    private fun sendOnce(
        context: Context,
        force: Boolean,
    ): String {
        if (!enabled(context)) return "disabled"
        // An unset address is stored as "", which fails the pattern and gives "no-address".
        val address = normalizeAddress(address(context)) ?: return "no-address"
        val pkg = gadgetbridgePackage(context) ?: return "no-gadgetbridge"
        val payload = message(context) ?: return "no-times"
        val ext = extras(context)

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // The app IDs and the extras are part of the stamp, so changing either counts as a change
        // even when the times frame is the same.
        val stamp = APP_IDS.joinToString(",") + "|" + payload + "|" + (ext ?: "")

        if (!force &&
            stamp == prefs.getString(PREFS_LAST_SENT, null) &&
            now - prefs.getLong(PREFS_LAST_SENT_AT, 0L) in 0..RESEND_AFTER_MS
        ) {
            return "unchanged"
        }

        // The times frame goes before the extras, each to every app, which makes up to 2 × 3
        // broadcasts.
        listOfNotNull(payload, ext).forEach { body ->
            APP_IDS.forEach { appId ->
                context.sendBroadcast(
                    Intent(ACTION)
                        .setPackage(pkg)
                        .putExtra("device", address)
                        .putExtra("appId", appId)
                        .putExtra("payload", body),
                )
            }
        }

        // This is recorded only after every broadcast was handed over. A throw above leaves the
        // previous stamp in place.
        prefs.edit().putString(PREFS_LAST_SENT, stamp).putLong(PREFS_LAST_SENT_AT, now).apply()
        Log.i(TAG, "sent ${payload.length}" + (ext?.length ?: 0).let { " + $it" } + " bytes to $pkg for $address")
        return "sent"
    }

    /** Builds the extras frame: Hijri dates and upcoming night markers. */
    fun extras(payload: WidgetContract.Payload, nowMs: Long, options: Int = 0): String? {
        val first = WallClock.dateKey(nowMs)
        val days = payload.days.dropWhile { it.dateKey < first }.take(DAYS)
        if (days.isEmpty()) return null

        val out = JSONObject().put("v", 2).put("x", 1).put("o", options)
        val hijri = payload.hijriDays.associateBy { it.dateKey }
        // The window starts with the first day's noon epoch, followed by one day, month, year
        // triple per day.
        val firstEpoch = WallClock.epochMs(days.first().dateKey, 12 * 60)
        firstEpoch?.let {
            val window = JSONArray().put((it / 1000L).toInt())
            var emitted = 0

            for (day in days) {
                // The single payload.hijri is used only for the first day, and only when it has no
                // date or the right date. Any gap ends the loop, so the triples always cover
                // consecutive days.
                val h = hijri[day.dateKey]
                    ?: payload.hijri?.takeIf { emitted == 0 && (it.dateKey.isEmpty() || it.dateKey == day.dateKey) }
                    ?: break

                window.put(h.day).put(h.month).put(h.year)
                emitted += 1
            }
            // A length of 1 means no triple was added, so "hj" is left out rather than sent empty.
            if (window.length() > 1) out.put("hj", window)
        }

        val nights = mutableListOf<Int>()

        for (day in days) {
            for (item in day.extras) {
                val bit = NIGHT_KINDS[item.key] ?: continue
                val epoch = item.minutes?.let { WallClock.epochMs(day.dateKey, it) } ?: continue
                // The value is the event's epoch seconds rounded down to the whole minute, plus
                // the kind code, so value mod 60 gives the kind. For example, Midnight at
                // 1_700_000_123_456 ms gives 1_700_000_100 + 1 = 1_700_000_101. Only markers later
                // than nowMs are kept.
                if (epoch > nowMs) nights += bit + (epoch / 60_000L * 60L).toInt()
            }
        }

        // Sorting the packed values orders the markers by time, so take() keeps the earliest ones.
        nights.sort()
        val nightArray = JSONArray()
        for (epoch in nights.take(MAX_NIGHT)) nightArray.put(epoch)
        out.put("n", nightArray)

        return out.toString()
    }

    fun extras(
        context: Context,
        nowMs: Long = System.currentTimeMillis(),
    ): String? {
        val wire =
            context
                .getSharedPreferences(
                    PrayerWidgetProvider.PREFS,
                    Context.MODE_PRIVATE,
                ).getString("payload_v2", null)
        val payload = WidgetContract.Payload.parse(wire)?.takeIf { it.schemaVersion == 2 } ?: return null

        return extras(payload, nowMs, options(context))
    }

    /**
     * Bonded Bluetooth devices, likely Garmin watches first.
     */
    fun pairedDevices(context: Context): List<Paired> {
        if (!canListPaired(context)) return emptyList()

        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return emptyList()
        val adapter = manager.adapter ?: return emptyList()

        return try {
            adapter.bondedDevices
                .map { Paired(name = it.name ?: it.address, address = it.address, garmin = GARMIN_NAMES.containsMatchIn(it.name.orEmpty())) }
                .sortedWith(compareByDescending<Paired> { it.garmin }.thenBy { it.name })
        } catch (_: SecurityException) {
            // The adapter can refuse to list bonded devices without the permission, so this
            // returns an empty list instead of failing.
            emptyList()
        }
    }

    /**
     * Hands the messages to Gadgetbridge and records the result unless nothing changed.
     *
     * Delivery to the watch itself happens some time later.
     */
    fun send(context: Context, force: Boolean = false): String {
        val result = sendOnce(context, force)
        // "unchanged" is not recorded, so lastResult keeps the outcome of the last real attempt.
        if (result != "unchanged") {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(PREFS_LAST_RESULT, result)
                .putLong(PREFS_LAST_RESULT_AT, System.currentTimeMillis())
                .apply()
        }
        return result
    }

    /** The last send result, or null if nothing was sent yet. */
    fun lastResult(context: Context): String? =
        context
            .getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE,
            ).getString(PREFS_LAST_RESULT, null)

    fun lastResultAt(context: Context): Long =
        context
            .getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE,
            ).getLong(PREFS_LAST_RESULT_AT, 0L)

    /** Stores the snapped accent and resends when it changed. */
    fun setAccent(context: Context, hex: String) {
        val snapped = snapToWatchPalette(hex) ?: return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The contains check makes the first explicit choice of the default colour still get
        // stored and sent.
        if (prefs.getInt(PREFS_ACCENT, DEFAULT_ACCENT) == snapped && prefs.contains(PREFS_ACCENT)) return
        prefs.edit().putInt(PREFS_ACCENT, snapped).apply()
        if (enabled(context)) send(context, false)
    }

    fun setFahrenheit(context: Context, fahrenheit: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREFS_FAHRENHEIT, fahrenheit).apply()
    }

    /**
     * Stores the option flags and resends when they changed.
     */
    fun setOptions(context: Context, flags: Int) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // As with the accent, a first explicit 0 is stored and sent even though it equals the
        // default.
        if (prefs.getInt(PREFS_OPTIONS, 0) == flags && prefs.contains(PREFS_OPTIONS)) return
        prefs.edit().putInt(PREFS_OPTIONS, flags).apply()
        if (enabled(context)) send(context, false)
    }

    /** Snaps a #rrggbb colour onto the watch's 64-colour palette. */
    fun snapToWatchPalette(hex: String): Int? {
        // The leading # is optional and whitespace is trimmed. Anything other than six hex digits
        // gives null.
        val rgb = Regex("^#?([0-9a-fA-F]{6})$").find(hex.trim())?.groupValues?.get(1)?.toInt(16) ?: return null
        val target = FloatArray(3)
        Color.RGBToHSV((rgb shr 16) and 0xFF, (rgb shr 8) and 0xFF, rgb and 0xFF, target)

        // Four levels per channel give the 4³ = 64 palette colours.
        val steps = intArrayOf(0x00, 0x55, 0xAA, 0xFF)
        val scratch = FloatArray(3)
        // Returned only if no candidate passes the filters.
        var best = DEFAULT_ACCENT
        var bestDistance = Float.MAX_VALUE

        for (r in steps) for (g in steps) for (b in steps) {
            Color.RGBToHSV(r, g, b, scratch)
            // Dark candidates, with HSV value below 0.6, are never chosen.
            if (scratch[2] < 0.6f) continue
            // Grey targets (saturation ≤ 0.15) only match grey candidates, and coloured targets
            // only match coloured ones.
            if ((scratch[1] <= 0.15f) != (target[1] <= 0.15f)) continue
            // Coloured targets only snap to clearly saturated candidates.
            if (target[1] > 0.15f && scratch[1] < 0.3f) continue

            val hue = if (target[1] <= 0.15f) 0f else {
                // Hue distance wraps around the circle and is weighted ×10. For hues 350° and 10°,
                // diff is 340/360 ≈ 0.944, wrapped to 0.056, which weighs 0.56.
                val diff = abs(target[0] - scratch[0]) / 360f
                (if (diff > 0.5f) 1f - diff else diff) * 10f
            }
            val distance = hue + abs(target[1] - scratch[1]) + abs(target[2] - scratch[2])
            if (distance < bestDistance) {
                bestDistance = distance
                best = (r shl 16) or (g shl 8) or b
            }
        }
        return best
    }

    fun onPayloadWritten(context: Context) {
        if (!enabled(context)) return
        // A failed send is only logged, so it never breaks the caller that wrote the payload.
        try {
            send(context)
        } catch (error: Exception) {
            Log.w(TAG, "could not send to the watch", error)
        }
    }

    fun enabled(context: Context): Boolean =
        context
            .getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE,
            ).getBoolean(PREFS_ENABLED, false)

    fun address(context: Context): String = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREFS_ADDRESS, "") ?: ""

    /** Upper-case, colon-separated MAC address, or null if malformed. */
    fun normalizeAddress(raw: String?): String? = raw?.trim()?.uppercase()?.replace('-', ':')?.takeIf { ADDRESS.matches(it) }

    /**
     * Stores the choice and forgets the last sent frame (see [PREFS_LAST_SENT]).
     */
    fun configure(
        context: Context,
        enabled: Boolean,
        address: String?,
    ) {
        // Removing the stamp makes the next send go out even if the frame has not changed.
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(PREFS_ENABLED, enabled)
            .putString(PREFS_ADDRESS, normalizeAddress(address).orEmpty())
            .remove(PREFS_LAST_SENT)
            .apply()
    }

    /** Listing bonded devices needs BLUETOOTH_CONNECT from Android 12 on. */
    fun canListPaired(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    fun gadgetbridgePackage(context: Context): String? {
        val pm = context.packageManager
        // The first installed package in list order wins.
        return GADGETBRIDGE_PACKAGES.firstOrNull {
            try {
                pm.getPackageInfo(it, 0)
                true
            } catch (_: PackageManager.NameNotFoundException) {
                false
            }
        }
    }

    /** Whether the watch-app binary of [kind] is in this build's assets. */
    fun hasBundled(context: Context, kind: String): Boolean {
        val asset = APP_ASSETS[kind] ?: return false
        return try {
            // The asset is opened only to test that it exists.
            context.assets.open("garmin/$asset").close()
            true
        } catch (_: Exception) {
            false
        }
    }

    fun hasBundledFace(context: Context): Boolean = hasBundled(context, "face")

    /** Opens one of this build's watch-app binaries in Gadgetbridge's installer. */
    fun install(context: Context, kind: String): String {
        val targetPackage = gadgetbridgePackage(context) ?: return "no-gadgetbridge"
        // An unknown kind is reported the same way as a missing binary.
        val asset = APP_ASSETS[kind] ?: return "no-face"
        if (!hasBundled(context, kind)) return "no-face"
        return try {
            // FileProvider serves files, not assets, so the binary is copied out first. An
            // existing copy is overwritten.
            val dir = File(context.filesDir, "garmin").also { it.mkdirs() }
            val out = File(dir, asset)
            context.assets.open("garmin/$asset").use { input ->
                out.outputStream().use { input.copyTo(it) }
            }
            // The authority must match the FileProvider declared in the manifest, or getUriForFile
            // throws.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.adhan", out)
            // NEW_TASK allows starting from a non-Activity context, and the grant lets
            // Gadgetbridge read the URI.
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/octet-stream")
                    .setPackage(targetPackage)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
            "opened"
        } catch (error: Exception) {
            Log.w(TAG, "could not open Gadgetbridge's installer", error)
            "failed"
        }
    }

    fun installFace(context: Context): String = install(context, "face")

    data class Paired(
        val name: String,
        val address: String,
        val garmin: Boolean,
    )

    /** Gadgetbridge's broadcast for messages to watch apps. */
    const val ACTION = "nodomain.freeyourgadget.gadgetbridge.command.SEND_WATCH_APP_MESSAGE"

    /** Gadgetbridge builds, in order of preference. */
    val GADGETBRIDGE_PACKAGES =
        listOf(
            "nodomain.freeyourgadget.gadgetbridge",
            "nodomain.freeyourgadget.gadgetbridge.nightly",
            "nodomain.freeyourgadget.gadgetbridge.nightly_nopebble",
        )

    /** A Bluetooth MAC address. */
    private val ADDRESS = Regex("^([0-9A-F]{2}:){5}[0-9A-F]{2}$")

    /** Device names that look like Garmin's. */
    private val GARMIN_NAMES =
        Regex(
            "enduro|f[eē]nix|forerunner|venu|instinct|epix|v[ií]voactive|vivomove|descent|quatix|tactix|marq|approach|lily|edge|garmin",
            RegexOption.IGNORE_CASE,
        )
}
