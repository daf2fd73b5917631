/*
 * Exercises the modules that open a system screen for a result, with TestBridge answering for the
 * system. Picking a custom adhan copies the file and feeds a notification channel. The sync folder
 * reads, writes and prefers a newer copy made by a sync app. Prayer silence switches the ringer or
 * Do Not Disturb for timed windows, and the QR scanner decodes a drawn code. Picks are started
 * with begin, answered with answer or scan, and only then awaited, because the promise settles on
 * the activity result.
 */
package com.dorvatro

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Custom adhan, sync folder, prayer silence and QR scan: the modules that open the system's screens. */
@RunWith(RobolectricTestRunner::class)
class PickerModulesTest {
  private val bridge = TestBridge()
  private val app = bridge.app
  /**
   * Getters, so each test reads the system services of the current application.
   */
  private val notifications get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  private val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  @Test fun aPickedFileBecomesTheCustomAdhanAndItsChannelPlaysIt() {
    val adhan = bridge.module("CustomAdhan")
    // No activity is in front yet, so the picker cannot be opened.
    assertTrue(bridge.call(adhan, "pick")!!.rejected!!.startsWith("E_NO_ACTIVITY"))
    bridge.activity()
    val cancelled = bridge.begin(adhan, "pick")
    bridge.answer(null)
    // A cancelled pick resolves with null instead of rejecting.
    assertEquals(TestBridge.Settled(null), cancelled.await())
    // 2048 bytes counting up and wrapping, so the byte comparison below catches a partial or
    // reordered copy.
    val audioFile = File(app.cacheDir, "Makkah adhan.mp3").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
    val picked = bridge.begin(adhan, "pick")
    bridge.answer(Intent().setData(Uri.fromFile(audioFile)))
    assertEquals("Makkah adhan.mp3", (picked.await()!!.resolved as ReadableMap).getString("name"))
    assertTrue(File(app.filesDir, "adhan/custom.mp3").readBytes().contentEquals(audioFile.readBytes()))
    assertEquals("adhan-custom", bridge.call(adhan, "ensureChannel", "adhan-custom")!!.resolved)
    // The channel's sound is the content URI of the stored copy, not of the picked file.
    assertEquals("content://com.dorvatro.adhan/adhan/custom.mp3", notifications.getNotificationChannel("adhan-custom").sound.toString())
    assertEquals(true, bridge.call(adhan, "remove")!!.resolved)
    assertNull(bridge.call(adhan, "current")!!.resolved)
    // Once the adhan is removed, there is nothing for a channel to play.
    assertTrue(bridge.call(adhan, "ensureChannel", "adhan-custom")!!.rejected!!.startsWith("E_NO_ADHAN"))
  }

  @Test fun syncFolderWritesListsReadsAndRemoves() {
    val sync = bridge.module("SyncFolder")
    // The default folder is a plain path, so java.io.File can write into it below.
    val folder = bridge.call(sync, "defaultFolder")!!.resolved as String
    assertEquals(true, bridge.call(sync, "hasAccess", folder)!!.resolved)
    assertEquals(true, bridge.call(sync, "write", folder, "backup.json", """{"v":1}""")!!.resolved)
    assertEquals("backup.json", (bridge.call(sync, "list", folder)!!.resolved as ReadableArray).getMap(0)!!.getString("name"))
    // A sync app's newer copy of the file is what is read.
    File(folder, "backup (2).json").apply { writeText("""{"v":2}"""); setLastModified(System.currentTimeMillis() + 60_000) }
    assertEquals("""{"v":2}""", bridge.call(sync, "read", folder, "backup.json")!!.resolved)
    assertEquals(true, bridge.call(sync, "remove", folder, "backup.json")!!.resolved)
    assertTrue(bridge.call(sync, "read", folder, "settings.json")!!.rejected!!.startsWith("E_NOT_FOUND"))
    assertTrue(bridge.call(sync, "list", "/no/such/folder")!!.rejected!!.startsWith("E_NO_ACCESS"))
    assertTrue(isCopyOf("backup (2).json", "backup") && !isCopyOf("backups.json", "backup"))
  }

  @Test fun aPickedTreeIsKeptUntilForgotten() {
    val sync = bridge.module("SyncFolder")
    bridge.activity()
    val tree = "content://com.android.externalstorage.documents/tree/primary%3ASync"
    val picked = bridge.begin(sync, "pick")
    bridge.answer(Intent().setData(Uri.parse(tree)))
    // A picked tree resolves with its URI string unchanged.
    assertEquals(tree, picked.await()!!.resolved)
    assertEquals(true, bridge.call(sync, "hasAccess", tree)!!.resolved)
    bridge.call(sync, "forget", tree)
    assertEquals(false, bridge.call(sync, "hasAccess", tree)!!.resolved)
  }

  @Test fun aSilenceWindowSilencesThePhoneAndClearRestoresIt() {
    val silence = bridge.module("PrayerSilence")
    val now = System.currentTimeMillis().toDouble()
    // The first window began a second ago and lasts an hour, so it is active at once; the second
    // starts in two hours.
    val windows = JavaOnlyArray.of(JavaOnlyMap.of("start", now - 1000, "end", now + 3_600_000), JavaOnlyMap.of("start", now + 7_200_000, "end", now + 9_000_000))
    // setWindows resolves with how many windows it took.
    assertEquals(2, bridge.call(silence, "setWindows", windows, "vibrate", "Silenced for Dhuhr")!!.resolved)
    assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)
    assertEquals(true, bridge.call(silence, "isActive")!!.resolved)
    assertEquals(3, shadowOf(app.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager).scheduledAlarms.size)
    // "android.text" is the key of the notification's body text.
    assertEquals("Silenced for Dhuhr", shadowOf(notifications).allNotifications.single().extras.getString("android.text"))
    bridge.call(silence, "clear")
    assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
    assertEquals(false, bridge.call(silence, "isActive")!!.resolved)
    assertTrue(shadowOf(notifications).allNotifications.isEmpty())
  }

  @Test fun doNotDisturbNeedsAccessAndEndsAtTheWindowsEnd() {
    val silence = bridge.module("PrayerSilence")
    // Do Not Disturb needs notification policy access, which the shadow grants on the next line.
    assertEquals(false, bridge.call(silence, "hasAccess")!!.resolved)
    shadowOf(notifications).setNotificationPolicyAccessGranted(true)
    val now = System.currentTimeMillis().toDouble()
    bridge.call(silence, "setWindows", JavaOnlyArray.of(JavaOnlyMap.of("start", now, "end", now + 60_000)), "dnd", "")
    assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.currentInterruptionFilter)
    // Delivering the end action by hand replays the end of the window without waiting a minute.
    PrayerSilenceReceiver().onReceive(app, Intent(PrayerSilence.ACTION_END))
    assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.currentInterruptionFilter)
  }

  @Test fun aScanAnswersTheCodesTextOrNullWhenCancelled() {
    val scanner = bridge.module("ScanQr")
    // The Robolectric device has no camera feature until one is declared.
    assertEquals(false, bridge.call(scanner, "isAvailable")!!.resolved)
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
    assertEquals(true, bridge.call(scanner, "isAvailable")!!.resolved)
    bridge.activity()
    val scan = bridge.begin(scanner, "scan", "Scan", "Point at the code", "Cancel")
    bridge.scan("https://example.org/qibla")
    assertEquals("https://example.org/qibla", scan.await()!!.resolved)
    val cancelled = bridge.begin(scanner, "scan", "Scan", "Point at the code", "Cancel")
    bridge.answer(null)
    assertNull(cancelled.await()!!.resolved)
    // A blank 64×48 NV21 frame, 3072 luminance bytes plus 1536 for colour, holds no code and
    // decodes to null.
    assertNull(ScanQrActivity.decode(ByteArray(64 * 48 * 3 / 2), 64, 48))
  }
}
