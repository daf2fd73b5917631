package com.dorvatro

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import androidx.core.content.FileProvider
import com.dorvatro.specs.NativeCustomAdhanSpec
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File

/** The user's own adhan: an audio file they pick, kept in files/adhan and played by notification channels. */
class CustomAdhanModule(context: ReactApplicationContext) : NativeCustomAdhanSpec(context) {

    private val ctx get() = reactApplicationContext
    private val dir get() = File(ctx.filesDir, "adhan")
    private val prefs get() = ctx.getSharedPreferences("mihrab_custom_adhan", Context.MODE_PRIVATE)
    private val notifications get() = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun file(): File? = dir.listFiles()?.firstOrNull { it.name.startsWith("custom.") }

    private fun described(file: File) = Arguments.createMap().apply {
        putString("uri", "file://" + file.absolutePath)
        putString("name", prefs.getString("name", file.name))
    }

    /** Lets the user choose an audio file and keeps a copy; resolves it, or null when cancelled. */
    override fun pick(promise: Promise) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*")
        ctx.startForResult(intent, promise) { code, data ->
            val uri = data?.data
            if (code != Activity.RESULT_OK || uri == null) return@startForResult promise.resolve(null)
            val name = ctx.displayName(uri) ?: "adhan"
            val copy = File(dir.apply { mkdirs() }, "custom.part")
            ctx.contentResolver.openInputStream(uri)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
            dir.listFiles()?.filter { it.name != copy.name }?.forEach { it.delete() }
            val kept = File(dir, "custom." + name.substringAfterLast('.', "mp3").lowercase())
            copy.renameTo(kept)
            prefs.edit().putString("name", name).apply()
            promise.resolve(described(kept))
        }
    }

    override fun current(promise: Promise) = promise.resolve(file()?.let { described(it) })

    override fun remove(promise: Promise) {
        val removed = file()?.delete() ?: false
        prefs.edit().remove("name").apply()
        promise.resolve(removed)
    }

    /** A notification channel [id] that plays the custom adhan, made again when its sound changed. */
    override fun ensureChannel(id: String, promise: Promise) {
        val file = file() ?: return promise.reject("E_NO_ADHAN", "No custom adhan was picked")
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.adhan", file)
        // The system plays channel sounds itself, so it is let read the file.
        ctx.grantUriPermission("com.android.systemui", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        channel(id, prefs.getString("name", null) ?: file.name, uri, AudioAttributes.USAGE_NOTIFICATION_EVENT)
        promise.resolve(id)
    }

    override fun ensureAlarmChannel(id: String, name: String, soundUri: String, promise: Promise) {
        channel(id, name, Uri.parse(soundUri), AudioAttributes.USAGE_ALARM)
        promise.resolve(id)
    }

    override fun deleteChannel(id: String, promise: Promise) {
        notifications.deleteNotificationChannel(id)
        promise.resolve(true)
    }

    /** The system's sound picker; resolves the chosen sound's uri and title, or null. [alarm] preselects a sound. */
    override fun pickSystemSound(alarm: String, promise: Promise) {
        val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
        if (alarm.isNotEmpty()) intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(alarm))
        ctx.startForResult(intent, promise) { code, data ->
            @Suppress("DEPRECATION")
            val uri = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            if (code != Activity.RESULT_OK || uri == null) return@startForResult promise.resolve(null)
            promise.resolve(Arguments.createMap().apply {
                putString("uri", uri.toString())
                putString("title", RingtoneManager.getRingtone(ctx, uri)?.getTitle(ctx))
            })
        }
    }

    /** A channel's sound cannot change once made, so one with another sound is deleted first. */
    private fun channel(id: String, name: String, sound: Uri, usage: Int) {
        val existing = notifications.getNotificationChannel(id)
        if (existing != null && existing.sound == sound) return
        if (existing != null) notifications.deleteNotificationChannel(id)
        val attributes = AudioAttributes.Builder().setUsage(usage).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        notifications.createNotificationChannel(
            NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH).apply { setSound(sound, attributes) },
        )
    }
}
