/*
 * Robolectric tests that drive the BackgroundLocation and Geolocation modules through a
 * TestBridge. They also hand intents straight to BackgroundLocationReceiver, then read back what
 * was queued through Fixtures.queuedInput. Permissions are granted on the shadow application only
 * when a test calls allow(), so each test chooses whether it runs permitted. The tests cover the
 * distance threshold for passive fixes, the time zone change, the status map, and Geolocation's
 * denied error and its position result.
 */
package com.dorvatro

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Background location: passive fixes, time zone changes, the module's status, and Geolocation. */
@RunWith(RobolectricTestRunner::class)
class BackgroundLocationTest {
  /**
   * Every test instance builds its own bridge; the app and the module both come from it.
   */
  private val bridge = TestBridge()
  private val app = bridge.app
  private val module = bridge.module("BackgroundLocation")
  /**
   * A getter is used so that each use fetches the service from the app again.
   */
  private val locations get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

  @Before fun setUp() = Fixtures.quietWorkManager()

  /**
   * This grants fine, coarse and background location; tests of the unpermitted path call it only
   * after their first assertions.
   */
  private fun allow() = shadowOf(app).grantPermissions(
    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
  )

  /**
   * The intent is shaped like a passive update, with the Location under KEY_LOCATION_CHANGED. Its
   * time is set 1000 ms after the current clock.
   */
  private fun fix(latitude: Double, longitude: Double) = Intent(BackgroundLocation.ACTION_PASSIVE).putExtra(
    LocationManager.KEY_LOCATION_CHANGED,
    Location(LocationManager.PASSIVE_PROVIDER).apply { this.latitude = latitude; this.longitude = longitude; time = System.currentTimeMillis() + 1000 },
  )

  @Test fun aFarPassiveFixQueuesTheMoveANearOneDoesNot() {
    allow()
    // setEnabled resolves true here only because allow() ran first; without permission it resolves
    // false, as the status test shows.
    assertEquals(true, bridge.call(module, "setEnabled", true)!!.resolved)
    // setPlace stores the reference point that the fixes below are measured against.
    bridge.call(module, "setPlace", 43.8563, 18.4131)
    // This near fix is close enough that the assertion treats it as no move, so nothing is queued.
    BackgroundLocationReceiver().onReceive(app, fix(43.90, 18.45))
    assertNull("5 km is no move", Fixtures.queuedInput("mihrab-location-moved"))
    // The second fix is a larger step in both latitude and longitude, and it does queue a move.
    val far = fix(44.0, 18.6)
    BackgroundLocationReceiver().onReceive(app, far)
    val input = Fixtures.queuedInput("mihrab-location-moved")!!
    assertEquals(44.0, input["latitude"])
    assertEquals(18.6, input["longitude"])
    // The queued timestamp must equal the fix's own time, read back from the same intent; Suppress
    // covers the deprecated getParcelableExtra.
    @Suppress("DEPRECATION")
    assertEquals(far.getParcelableExtra<Location>(LocationManager.KEY_LOCATION_CHANGED)!!.time, input["timestamp"])
    assertEquals(false, input["again"])
  }

  @Test fun aTimeZoneChangeRunsTheCheckAgain() {
    allow()
    bridge.call(module, "setEnabled", true)
    // The same receiver handles ACTION_TIMEZONE_CHANGED, and enabling plus permission are enough
    // for it to queue a travel check.
    BackgroundLocationReceiver().onReceive(app, Intent(Intent.ACTION_TIMEZONE_CHANGED))
    assertNotNull(Fixtures.queuedInput("mihrab-travel-check-now"))
  }

  @Test fun statusSaysWhatThePreferencesAndPermissionsSay() {
    // Without permission, setEnabled resolves false, yet status still reports enabled as true
    // alongside permitted as false.
    assertEquals("without permission it stays off", false, bridge.call(module, "setEnabled", true)!!.resolved)
    (bridge.call(module, "status")!!.resolved as ReadableMap).let {
      assertEquals(true, it.getBoolean("offered"))
      assertEquals(true, it.getBoolean("enabled"))
      assertEquals(false, it.getBoolean("permitted"))
    }
    // Granting permission afterwards flips only permitted; setEnabled is not called again.
    allow()
    assertEquals(true, (bridge.call(module, "status")!!.resolved as ReadableMap).getBoolean("permitted"))
  }

  @Test fun geolocationAnswersAPositionOrADeniedError() {
    val geo = bridge.module("Geolocation")
    // An empty options map with no permission rejects, and the rejection text carries code=1.
    val denied = bridge.call(geo, "getCurrentPosition", JavaOnlyMap())!!
    assertTrue(denied.rejected, denied.rejected!!.contains("code=1"))
    allow()
    // The network provider is enabled and fed a fix stamped with the current time, so the module
    // has a fresh position to answer with.
    shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    shadowOf(locations).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
      latitude = 21.4225; longitude = 39.8262; time = System.currentTimeMillis()
    })
    // The simulated fix's age falls well within the 60000 ms maximumAge passed here; the latitude
    // comes back under coords.
    val position = bridge.call(geo, "getCurrentPosition", JavaOnlyMap.of("maximumAge", 60_000.0))!!.resolved as ReadableMap
    assertEquals(21.4225, position.getMap("coords")!!.getDouble("latitude"), 1e-9)
  }
}
