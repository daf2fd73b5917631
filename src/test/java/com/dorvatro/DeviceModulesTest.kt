/*
 * Robolectric tests that call native modules through a TestBridge and read their results and
 * emitted events. Shadows stand in for the hardware: text-to-speech engines, a rotation-vector
 * sensor, and the main looper, which must be idled before posted work shows. Some modules also
 * expose static entry points that an activity would call, such as VolumeKeysModule.onKey,
 * RotationCoverModule.onRotate and LaunchSnapshotModule.showAtLaunch, and the tests invoke these
 * directly. Emitted events collect in bridge.events as name and payload pairs.
 */
package com.dorvatro

import android.content.Context
import android.content.res.Configuration
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Base64
import android.view.KeyEvent
import com.facebook.react.bridge.BaseJavaModule
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.assets.ReactFontManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File

/** Speech, compass, fonts, volume keys, the rotation cover and the launch picture. */
@RunWith(RobolectricTestRunner::class)
class DeviceModulesTest {
  private val bridge = TestBridge()
  private val app = bridge.app

  @Test fun wordPlayerSpeaksAtTheAskedRate() {
    val player = bridge.module("WordPlayer")
    // play resolves true once the shadow engine has the text; the test then checks that the spoken
    // text matches.
    assertEquals(true, bridge.call(player, "play", "Alhamdulillah", 0.8, 1.1)!!.resolved)
    val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    assertEquals("Alhamdulillah", tts.lastSpokenText)
    bridge.call(player, "stop")
    assertTrue(tts.isStopped)
  }

  @Test fun wordPlayerSettlesEveryPlayWhenTheEngineFailsToStart() {
    val player = bridge.module("WordPlayer")
    // The first play creates the engine, which the test then takes as first.
    bridge.call(player, "play", "Bismillah", 1.0, 1.0)
    val first = ShadowTextToSpeech.getLastTextToSpeechInstance()
    // Robolectric's engine speaks before it has started; a shut one refuses, as a starting one does.
    first.shutdown()
    // begin starts each call without waiting, so two plays are pending while the shut engine
    // refuses.
    val replaced = bridge.begin(player, "play", "SubhanAllah", 1.0, 1.0)
    val waiting = bridge.begin(player, "play", "Alhamdulillah", 1.0, 1.0)
    // The older pending play resolves false as soon as the newer one replaces it.
    assertEquals("a newer play stops the one waiting", false, replaced.await()!!.resolved)
    // Reporting an init ERROR on the first engine settles the play still waiting, as a rejection.
    shadowOf(first).onInitListener.onInit(TextToSpeech.ERROR)
    assertEquals("E_TTS_INIT: The text could not be spoken", waiting.await()!!.rejected)
    // After the failure, another play builds a fresh engine, which assertNotSame confirms.
    assertEquals("the next play starts another engine", true, bridge.call(player, "play", "Allahu akbar", 1.0, 1.0)!!.resolved)
    assertNotSame(first, ShadowTextToSpeech.getLastTextToSpeechInstance())
  }

  @Test fun compassSendsHeadingsThatMovedByTheFilter() {
    val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val compass = bridge.module("CompassModule")
    // With no rotation-vector sensor registered yet, sensorsAccess resolves false.
    assertEquals(false, bridge.call(compass, "sensorsAccess")!!.resolved)
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
    // With a 5 degree filter, 90 is sent, 92 moved only 2 and is held back, and 120 moved 30 and
    // is sent.
    bridge.call(compass, "startUpdates", 0.0, 5.0)
    fun turn(degrees: Double) {
      // A rotation about the vertical axis by -degrees points the device at that heading.
      val half = Math.toRadians(-degrees) / 2
      // The quaternion (0, 0, sin, cos) of the half angle is a pure rotation about the vertical
      // axis.
      shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)!!)
        .setValues(floatArrayOf(0f, 0f, Math.sin(half).toFloat(), Math.cos(half).toFloat())).build())
    }
    turn(90.0); turn(92.0); turn(120.0)
    assertEquals(listOf(90.0, 120.0), bridge.events.map { (it.second as ReadableMap).getDouble("heading").let { h -> Math.round(h).toDouble() } })
    // The angle is measured across north, so 350 to 10 is 20 rather than 340.
    assertEquals(20.0, CompassModule.angleBetween(350.0, 10.0), 1e-9)
    bridge.call(compass, "stopUpdates")
    // stopUpdates unregisters the module itself as the sensor listener.
    assertFalse(shadowOf(sensors).hasListener(compass as CompassModule))
  }

  @Test fun mushafFontRegistersRealFontsOnly() {
    val font = bridge.module("MushafFont")
    // A real TrueType file from the test resources provides the valid font bytes.
    val bytes = javaClass.classLoader!!.getResourceAsStream("fonts/AndroidClock.ttf")!!.readBytes()
    val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
    assertEquals(true, bridge.call(font, "isValidFont", base64)!!.resolved)
    assertEquals(true, bridge.call(font, "registerFont", "KFGQPC Page 1", base64)!!.resolved)
    assertTrue("KFGQPC Page 1" in ReactFontManager.getInstance().customFontFamilies)
    // 64 generated bytes are not a font, so isValidFont resolves false and registerFont rejects
    // with E_FONT.
    val noise = Base64.encodeToString(ByteArray(64) { (it * 37).toByte() }, Base64.NO_WRAP)
    assertEquals(false, bridge.call(font, "isValidFont", noise)!!.resolved)
    assertEquals("E_FONT: Not a font", bridge.call(font, "registerFont", "x", noise)!!.rejected)
  }

  @Test fun capturedVolumeKeysGoToTheApp() {
    val keys = bridge.module("MihrabVolumeKeys")
    val press = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)
    // Before capture is turned on, onKey returns false and the press is left for the system.
    assertFalse(VolumeKeysModule.onKey(press.keyCode, press))
    bridge.call(keys, "setCaptured", true)
    assertTrue(VolumeKeysModule.onKey(press.keyCode, press))
    // The release is consumed as well, but only the press is emitted, so bridge.events holds one
    // down event.
    assertTrue("the release is taken too, unsent", VolumeKeysModule.onKey(press.keyCode, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)))
    // Keys other than volume keys are never consumed, even while capture is on.
    assertFalse(VolumeKeysModule.onKey(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
    assertEquals(listOf("MihrabVolumeKey" to "down"), bridge.events.map { it.first to (it.second as ReadableMap).getString("key") })
    bridge.call(keys, "setCaptured", false)
    assertFalse(VolumeKeysModule.onKey(press.keyCode, press))
  }

  @Test fun rotationCoverHidesTheTurnUntilLifted() {
    val cover = bridge.module("MihrabRotationCover")
    // The module's constants report enabled as true.
    assertEquals(mapOf("enabled" to true), (cover as BaseJavaModule).constants)
    val screen = bridge.activity()
    val config = Configuration(screen.resources.configuration)
    // MainActivity's line at its start, then the first turn after arm().
    RotationCoverModule.startedIn(config.apply { orientation = Configuration.ORIENTATION_PORTRAIT })
    bridge.call(cover, "arm", 0.5)
    // A turn to landscape while armed puts the cover up.
    RotationCoverModule.onRotate(screen, Configuration(config).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
    assertTrue(RotationCoverModule.covering())
    // A lift with 0.25 leaves the cover up after the looper idles; the later lift with 0.5 takes
    // it down.
    bridge.call(cover, "lift", 0.25)
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(RotationCoverModule.covering())
    bridge.call(cover, "lift", 0.5)
    shadowOf(Looper.getMainLooper()).idle()
    assertFalse(RotationCoverModule.covering())
    bridge.call(cover, "disarm")
    // Once disarmed, a turn back to portrait raises no cover.
    RotationCoverModule.onRotate(screen, Configuration(config).apply { orientation = Configuration.ORIENTATION_PORTRAIT })
    assertFalse("disarmed: no cover", RotationCoverModule.covering())
  }

  @Test fun launchSnapshotShowsTheCapturedLookAtTheNextLaunch() {
    val snapshot = bridge.module("MihrabLaunchSnapshot")
    // With no activity, the capture writes no picture, even after the looper idles.
    bridge.call(snapshot, "captureNow", "dusk", 0.0, 0.0)
    shadowOf(Looper.getMainLooper()).idle()
    assertFalse("no activity, no picture", File(app.filesDir, "launch/dusk.png").exists())
    val screen = bridge.activity()
    // The decor view is laid out at 320 by 640 so there is something to draw, and the capture is
    // then asked for at 160 by 320.
    screen.window.decorView.layout(0, 0, 320, 640)
    bridge.call(snapshot, "setLookKey", "dusk", true)
    bridge.call(snapshot, "captureNow", "dusk", 160.0, 320.0)
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(File(app.filesDir, "launch/dusk.png").exists())
    // The picture exists, but showAtLaunch keeps it hidden until setEligible is called with true.
    LaunchSnapshotModule.showAtLaunch(screen)
    assertEquals("not eligible yet", "hidden", bridge.call(snapshot, "getShownState")!!.resolved)
    bridge.call(snapshot, "setEligible", true)
    LaunchSnapshotModule.showAtLaunch(screen)
    assertEquals("shown", bridge.call(snapshot, "getShownState")!!.resolved)
    // hide only takes effect after the main looper idles, which the state check then confirms.
    bridge.call(snapshot, "hide")
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("hidden", bridge.call(snapshot, "getShownState")!!.resolved)
  }
}
