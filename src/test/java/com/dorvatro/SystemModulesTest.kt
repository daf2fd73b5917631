/*
 * Reads each device-facing module through TestBridge after setting the value it reports in
 * Robolectric's settings, shadows or qualifiers. Constants come from the module's constants map,
 * everything else from a method call. Modules that need a window are checked both before and after
 * an activity is in front. A test that changes the time zone puts it back itself.
 */
package com.dorvatro

import android.content.Context
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Base64
import android.view.WindowInsetsController
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.TimeZone

/** The modules that read the device: version, build, clock, theme, display, full-screen alerts, clipboard, random bytes. */
@RunWith(RobolectricTestRunner::class)
class SystemModulesTest {
  private val bridge = TestBridge()
  private val app = bridge.app

  /**
   * The constants map a module hands React Native; !! fails the test if a module has none.
   */
  private fun constants(name: String) = (bridge.module(name) as com.facebook.react.bridge.BaseJavaModule).constants!!

  @Test fun versionAndBuild() {
    assertEquals(mapOf("buildNumber" to "291", "versionName" to "2.32.1"), constants("AppVersion"))
    // The device name comes from the global device-name setting.
    Settings.Global.putString(app.contentResolver, Settings.Global.DEVICE_NAME, "Amina's phone")
    constants("PrayerBuildInfo").let {
      assertEquals("Amina's phone", it["deviceName"])
      assertEquals("fdroid", it["distribution"])
      // Times cross the bridge as doubles, the only number type JavaScript has.
      assertTrue(it["firstInstallTime"] is Double)
    }
  }

  @Test fun clockFollowsTheDevicesSettings() {
    val zone = TimeZone.getDefault()
    // This test changes the time zone itself, so it restores it in finally rather than in an
    // @After.
    try {
      Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "24")
      TimeZone.setDefault(TimeZone.getTimeZone("Asia/Karachi"))
      assertEquals(mapOf("is24Hour" to true, "timeZone" to "Asia/Karachi"), constants("SystemClock"))
      val clock = bridge.module("SystemClock")
      Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "12")
      // Unlike the constant, readIs24Hour reads the setting again, so switching it to "12" gives
      // false.
      assertEquals(false, bridge.call(clock, "readIs24Hour")!!.resolved)
      shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setNetworkCountryIso("pk")
      assertEquals("pk", bridge.call(clock, "readNetworkCountryIso")!!.resolved)
    } finally {
      TimeZone.setDefault(zone)
    }
  }

  @Test @Config(qualifiers = "night")
  fun themeReadsNightModeAndNavigation() {
    val theme = bridge.module("SystemTheme")
    assertEquals("dark", bridge.call(theme, "getColorScheme")!!.resolved)
    // As the asserts below show, mode 2 reports no button bar and a zero height, and mode 0
    // reports buttons.
    Settings.Secure.putInt(app.contentResolver, "navigation_mode", 2)
    assertEquals(false, bridge.call(theme, "isButtonNavigation")!!.resolved)
    assertEquals(0.0, bridge.call(theme, "buttonNavigationHeight")!!.resolved)
    Settings.Secure.putInt(app.contentResolver, "navigation_mode", 0)
    assertEquals(true, bridge.call(theme, "isButtonNavigation")!!.resolved)
    // The accent comes back as '#' and six lower-case hex digits.
    assertTrue((bridge.call(theme, "resolveAccentHex")!!.resolved as String).matches(Regex("#[0-9a-f]{6}")))
    val screen = bridge.activity()
    bridge.call(theme, "setNavigationBarStyle", false)
    val appearance = screen.window.insetsController!!.systemBarsAppearance
    // Passing false sets the light navigation bar flag on the host's window.
    assertTrue(appearance and WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS != 0)
  }

  @Test fun displayNeedsAnActivity() {
    val cutout = bridge.module("DisplayCutout")
    // Without an activity the call rejects with code and message joined by ": ".
    assertEquals("E_NO_ACTIVITY: No activity with a window", bridge.call(cutout, "getCutout")!!.rejected)
    bridge.activity()
    val corners = bridge.call(cutout, "getRoundedCorners")!!.resolved as ReadableMap
    // Robolectric's window reports no rounded corners, so each radius is 0.
    assertEquals(0.0, corners.getDouble("topLeft"), 0.0)
  }

  @Test fun fullScreenAlertsAndTheirSettings() {
    val alarm = bridge.module("FullScreenAlarm")
    assertEquals("this device has not granted it", false, bridge.call(alarm, "canUse")!!.resolved)
    bridge.call(alarm, "openSettings")
    // openSettings starts the system screen for granting full-screen intents.
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(app).nextStartedActivity.action)
  }

  @Test fun clipboardKeepsText() {
    val clipboard: NativeModule = bridge.module("MihrabClipboard")
    // An empty clipboard reads as an empty string, not null.
    assertEquals("", bridge.call(clipboard, "getString")!!.resolved)
    bridge.call(clipboard, "setString", "Bismillah")
    assertEquals("Bismillah", bridge.call(clipboard, "getString")!!.resolved)
  }

  @Test fun randomBytesOfAWholeLength() {
    val random = bridge.module("SecureRandom")
    assertEquals(16, Base64.decode(bridge.call(random, "bytes", 16.0)!!.resolved as String, Base64.DEFAULT).size)
    // A fraction, a negative number, 1e9 and NaN each reject with E_LENGTH.
    for (bad in listOf(1.5, -1.0, 1e9, Double.NaN)) assertTrue(bridge.call(random, "bytes", bad)!!.rejected!!.startsWith("E_LENGTH"))
  }
}
