/*
 * Tests the PrayerWidget module from both sides. Data the app sends through the bridge is stored,
 * forwarded and redrawn. The widgets then see it through the provider's helpers, the display
 * settings and the settings screen. Queued widget taps are handed over once, previews are rendered
 * to files, and hex colour input is normalised or refused. Each test starts from the noon fixture,
 * and the default time zone is put back afterwards.
 */
package com.dorvatro

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.TimeZone

/** The PrayerWidget module, the widget settings screen and the previews. */
@RunWith(RobolectricTestRunner::class)
class PrayerWidgetModuleTest {
  private val zone = TimeZone.getDefault()
  private val bridge = TestBridge()
  private val module = bridge.module("PrayerWidget")
  private val app = bridge.app
  /**
   * The preferences file where setDataV2 keeps the payload.
   */
  private val prefs get() = app.getSharedPreferences("prayer_widget", Context.MODE_PRIVATE)

  @Before fun noon() = Fixtures.atNoon()
  @After fun restore() = TimeZone.setDefault(zone)

  @Test fun setDataV2StoresThePayloadSendsItToTheWatchAndRedraws() {
    // With the watch's companion app installed and a watch configured by a lowercase,
    // dash-separated address, the payload is also broadcast to it.
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "nodomain.freeyourgadget.gadgetbridge" })
    GarminWatch.configure(app, true, "aa-bb-cc-dd-ee-ff")
    val id = Fixtures.place(TimesWidgetReceiver::class.java)
    val json = Fixtures.payload().toJson().toString()
    assertEquals(true, bridge.call(module, "setDataV2", json, "")!!.resolved)
    assertEquals(json, prefs.getString("payload_v2", null))
    val sent = shadowOf(app).broadcastIntents
    // The address reaches the broadcast upper-cased with colons.
    assertTrue(sent.any { it.action == GarminWatch.ACTION && it.getStringExtra("device") == "AA:BB:CC:DD:EE:FF" })
    // The widget update names the widget placed above.
    assertTrue(sent.any { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE && it.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.contains(id) })
    assertTrue(Fixtures.render(TimesWidgetReceiver::class.java).contains("15:00"))
  }

  @Test fun theTakesHandOverEachQueuedEntryOnce() {
    // Each take returns its queue as a JSON array string and empties it, so the second take gets
    // "[]".
    WidgetLogQueue.append(app, "2026-03-01", "Asr")
    WidgetTasbihQueue.append(app, "reset")
    val log = JSONArray(bridge.call(module, "takeLogQueue")!!.resolved as String)
    assertEquals("Asr", log.getJSONObject(0).getString("p"))
    assertEquals("[]", bridge.call(module, "takeLogQueue")!!.resolved)
    assertEquals("reset", JSONArray(bridge.call(module, "takeTasbihQueue")!!.resolved as String).getJSONObject(0).getString("a"))
    assertEquals("[]", bridge.call(module, "takeTasbihQueue")!!.resolved)
  }

  @Test fun theAppsLookReachesTheWidgets() {
    bridge.call(module, "setAndroidWidgetAppLook", "dark", "midnight", true, false)
    // Read back through the provider, the app's look leaves widgets not following the phone and
    // drawn at night.
    assertEquals(false to true, PrayerWidgetProvider.followsPhone(app) to PrayerWidgetProvider.isNight(app))
    bridge.call(module, "setAndroidWidgetAppearance", 0.5, "light", "day", false, false)
    assertEquals(0x7FF2F2F7, PrayerWidgetProvider.resolvedColors(app).first)
    bridge.call(module, "setUiHints", """{"language":"ar"}""", false)
    // The language hint becomes the locale of the widgets' localized context.
    assertEquals("ar", PrayerWidgetProvider.localized(app).resources.configuration.locales[0].language)
    bridge.call(module, "setAndroidPrayerWidgetDisplay", "next", false, false, false, 0.0, 0.0)
    // The "next" display turns the times table off.
    assertEquals(false, PrayerWidgetDisplay.read(app).showTable)
  }

  @Test fun renderPreviewsDrawsEachKind() {
    Fixtures.store(Fixtures.payload())
    // The width is a double, as JavaScript numbers are; one preview comes back per widget kind,
    // three here.
    val previews = bridge.call(module, "renderPreviews", 600.0)!!.resolved as com.facebook.react.bridge.ReadableArray
    assertEquals(3, previews.size())
    for (i in 0 until previews.size()) {
      // Each preview is a file URI; dropping the scheme gives a path whose file must be non-empty.
      val file = File(previews.getMap(i)!!.getString("uri")!!.removePrefix("file://"))
      assertTrue(file.length() > 0)
    }
  }

  @Test fun normaliseHex() {
    // Input is trimmed, upper-cased and given a '#', and the three-digit form doubles each digit;
    // five digits, non-hex characters and null give null.
    assertEquals("#AABBCC", PrayerWidgetConfigureActivity.normaliseHex(" aabbcc "))
    assertEquals("#112233", PrayerWidgetConfigureActivity.normaliseHex("#123"))
    assertNull(PrayerWidgetConfigureActivity.normaliseHex("#12345"))
    assertNull(PrayerWidgetConfigureActivity.normaliseHex("#GGGGGG"))
    assertNull(PrayerWidgetConfigureActivity.normaliseHex(null))
  }

  @Test fun savingTheSettingsScreenChangesWhatTheWidgetsRead() {
    Fixtures.store(Fixtures.payload())
    val id = Fixtures.place(TimesWidgetReceiver::class.java, 9)
    val intent = Intent(app, PrayerWidgetConfigureActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
    val screen = Robolectric.buildActivity(PrayerWidgetConfigureActivity::class.java, intent).setup().get()
    screen.requireViewById<View>(R.id.widget_configure_highlight_custom).performClick()
    screen.requireViewById<android.widget.EditText>(R.id.widget_configure_hex_input).setText("nope")
    screen.requireViewById<View>(R.id.widget_configure_save).performClick()
    // With the custom highlight chosen, an invalid hex code keeps the screen open.
    assertEquals("an invalid colour is not saved", false, screen.isFinishing)
    screen.requireViewById<View>(R.id.widget_configure_highlight_blue).performClick()
    screen.requireViewById<View>(R.id.widget_configure_show_location).performClick()
    screen.requireViewById<View>(R.id.widget_configure_save).performClick()
    // A good save answers RESULT_OK with the widget id the screen was opened for, and the widgets
    // then read the blue highlight and showLocation false.
    assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    assertEquals(id, shadowOf(screen).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
    assertEquals(0xFF4A8FE0.toInt(), PrayerWidgetProvider.resolvedColors(app).second)
    assertEquals(false, PrayerWidgetDisplay.read(app).showLocation)
  }
}
