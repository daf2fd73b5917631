/*
 * Drives the app's own modules, receivers and services through the test bridge and Robolectric's
 * system objects, then checks what they keep, send, draw and report. Each test starts at local
 * noon by moving the default time zone, which the After method puts back, since the change would
 * otherwise carry over to later tests. Some tests reach into static fields or private listeners
 * with ReflectionHelpers to force a case, and put them back afterwards so that later tests find
 * the normal state. The crash test waits for a named background thread by joining it, because the
 * exit reasons are read off the main thread.
 */
package com.dorvatro

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Rect
import android.os.Bundle
import androidx.core.util.Consumer
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowLayoutInfo
import app.notifee.core.ForegroundService
import com.dorvatro.contract.WallClock
import com.dorvatro.contract.WidgetContract
import com.dorvatro.stubs.AndroidKeyStoreStandIn
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.network.OkHttpClientProvider
import io.invertase.notifee.BackgroundEvents
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowService
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.security.Security
import java.util.TimeZone

/** The written parts that the app joins: secure store, watch, PDF, fold posture, crash records, alert gate, download service, cookies. */
@RunWith(RobolectricTestRunner::class)
class JoinedPartsTest {
  /**
   * Read when the test object is built, before noon changes it.
   */
  private val zone = TimeZone.getDefault()
  private val bridge = TestBridge()
  private val app = bridge.app

  /**
   * Runs before each test so that today has both past and coming prayers.
   */
  @Before fun noon() = Fixtures.atNoon()
  @After fun restore() = TimeZone.setDefault(zone)

  @Test fun secureStoreKeepsAndForgetsValues() {
    val store = bridge.module("MihrabSecureStore")
    assertNull(bridge.call(store, "getItem", "token")!!.resolved)
    bridge.call(store, "setItem", "token", "s3cret")
    assertEquals("s3cret", bridge.call(store, "getItem", "token")!!.resolved)
    val file = app.getSharedPreferences(SecureStoreModule.FILE, 0)
    // No stored value is the plain text, so the store keeps something else in the file.
    assertFalse("kept encrypted", "s3cret" in file.all.values)
    bridge.call(store, "removeItem", "token")
    assertNull(bridge.call(store, "getItem", "token")!!.resolved)
    // A key store that cannot be opened: the caller is told, and nothing goes into the file as plain text.
    Security.removeProvider(AndroidKeyStoreStandIn.NAME)
    // Nulled before and after, so the failing call and the tests after it each find the field
    // empty rather than holding what an earlier call left there.
    ReflectionHelpers.setStaticField(SecureStoreModule::class.java, "shared", null)
    try {
      // The rejection comes as "code: message".
      assertEquals("E_SECURE_STORE: The secure store could not be opened", bridge.call(store, "setItem", "token", "s3cret")!!.rejected)
      assertFalse("s3cret" in file.all.values)
    } finally {
      // In finally, so the provider is back even when an assertion fails.
      AndroidKeyStoreStandIn.install()
      ReflectionHelpers.setStaticField(SecureStoreModule::class.java, "shared", null)
    }
  }

  /**
   * Two failures come first: an address that does not parse, then a good one while the companion
   * package is not installed.
   */
  @Test fun garminWatchGetsTheFrameThroughGadgetbridge() {
    val watch = bridge.module(GarminWatchModule.NAME)
    Fixtures.store(Fixtures.payload())
    assertEquals("no-address", bridge.call(watch, "configure", true, "not an address")!!.resolved)
    assertEquals("no-gadgetbridge", bridge.call(watch, "configure", true, "aa:bb:cc:dd:ee:ff")!!.resolved)
    // Once the package is installed, sending can go ahead.
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "nodomain.freeyourgadget.gadgetbridge.nightly" })
    assertEquals("sent", bridge.call(watch, "sendNow")!!.resolved)
    val sent = shadowOf(app).broadcastIntents.filter { it.action == GarminWatch.ACTION }
    // Three apps, two broadcasts each: the frame and its extras.
    assertEquals("the frame and the extras, to each of three apps", 6, sent.size)
    assertEquals(GarminWatch.APP_IDS.toSet(), sent.map { it.getStringExtra("appId") }.toSet())
    // The address went in as lower case and comes out upper case.
    assertTrue(sent.all { it.`package` == "nodomain.freeyourgadget.gadgetbridge.nightly" && it.getStringExtra("device") == "AA:BB:CC:DD:EE:FF" })
    // A second send with an unchanged frame sends nothing.
    assertEquals("an unchanged frame waits", "unchanged", GarminWatch.send(app))
    bridge.call(watch, "setAccent", "#ff0000")
    // A new accent resends all six, making 12 in all.
    assertEquals("a new accent is sent", 12, shadowOf(app).broadcastIntents.count { it.action == GarminWatch.ACTION })
    (bridge.call(watch, "status")!!.resolved as ReadableMap).let {
      assertEquals("sent", it.getString("lastResult"))
      assertEquals(false, it.getBoolean("bundledFace"))
    }
    assertEquals("the watch apps are not in this build", "no-face", bridge.call(watch, "installFace")!!.resolved)
    assertNull("listing needs BLUETOOTH_CONNECT", bridge.call(watch, "pairedDevices")!!.resolved)
  }

  @Test fun garminFrameRules() {
    // Today gets one extra row; tomorrow is left as it is.
    val p = Fixtures.payload().copy(
      clock = WidgetContract.Clock(hour12 = true),
      days = Fixtures.payload().days.mapIndexed { i, d -> if (i == 0) d.copy(extras = listOf(WidgetContract.Row("Lastthird", minutes = 1500))) else d },
    )
    val now = System.currentTimeMillis()
    val frame = JSONObject(GarminWatch.message(p, now)!!)
    assertEquals(2, frame.getInt("v"))
    assertEquals(1, frame.getInt("h12"))
    val t = frame.getJSONArray("t")
    // Twelve times: six per day over the two days.
    assertEquals("six times a day, two days", 12, t.length())
    // Times are in epoch seconds, so the ms from WallClock are divided by 1000.
    assertEquals("sunrise is second", WallClock.epochMs(Fixtures.today, 380)!! / 1000, t.getLong(1))
    assertEquals("tomorrow has no sunrise", 0, t.getInt(7))
    val extras = JSONObject(GarminWatch.extras(p, now)!!)
    assertEquals(listOf(24, 6, 1448), extras.getJSONArray("hj").let { (1..3).map { i -> it.getInt(i) } })
    assertEquals("a night marker packs its kind", 2, extras.getJSONArray("n").getLong(0) % 60)
    // With no days left, there is no frame.
    assertNull("no day from today on", GarminWatch.message(p.copy(days = emptyList()), now))
    // Colours snap to the nearest in the watch's palette: a near red gives pure red, a light grey
    // gives white; text that is not hex gives null.
    assertEquals(0xFF0000, GarminWatch.snapToWatchPalette("#FF1010"))
    assertEquals(0xFFFFFF, GarminWatch.snapToWatchPalette("EEEEEE"))
    assertNull(GarminWatch.snapToWatchPalette("red"))
    // Dashes become colons, spaces are trimmed and letters are raised; a short address gives null.
    assertEquals("AA:BB:CC:DD:EE:FF", GarminWatch.normalizeAddress(" aa-bb-cc-dd-ee-ff "))
    assertNull(GarminWatch.normalizeAddress("AA:BB"))
  }

  /**
   * Blank pages take PDFBox's default size, 612 × 792 points, which the test reads back as width
   * and height.
   */
  private fun pdf(pages: Int) = File(app.cacheDir, "book.pdf").apply { PDDocument().use { d -> repeat(pages) { d.addPage(PDPage()) }; d.save(this) } }

  @Test fun pdfPagesAreCountedDrawnAndCached() {
    val module = bridge.module("MihrabPdf")
    val path = pdf(2).path
    (bridge.call(module, "info", path)!!.resolved as ReadableMap).let {
      assertEquals(2, it.getInt("pages")); assertEquals(612, it.getInt("width")); assertEquals(792, it.getInt("height"))
    }
    // The rendered page's height keeps the page's shape: 200 × 792 / 612 = 258.8, rounded to 259.
    val page = bridge.call(module, "renderPage", "file://$path", 1.0, 50.0)!!.resolved as ReadableMap
    assertEquals("the width is kept within bounds", 200, page.getInt("width"))
    assertEquals(259, page.getInt("height"))
    val jpg = File(page.getString("uri")!!.removePrefix("file://"))
    assertTrue(jpg.length() > 0)
    // Dating the file to 0 lets the next assertion see the cache touch it again.
    jpg.setLastModified(0)
    assertEquals(page, bridge.call(module, "renderPage", path, 1.0, 50.0)!!.resolved)
    assertTrue("the cached page is marked used", jpg.lastModified() > 0)
    assertTrue(bridge.call(module, "renderPage", path, 2.0, 400.0)!!.rejected!!.startsWith("pdf_page"))
    // A file that is not a PDF is rejected with a pdf_unreadable code.
    assertTrue(bridge.call(module, "info", File(app.cacheDir, "x.pdf").apply { writeText("no") }.path)!!.rejected!!.startsWith("pdf_unreadable"))
    assertEquals(true, bridge.call(module, "clearCache")!!.resolved)
    // clearCache deletes the rendered pages.
    assertFalse(jpg.exists())
  }

  @Test fun thePdfViewIsRegistered() {
    val managers = MihrabPackage().createViewManagers(bridge.context)
    // The package registers exactly one view manager, and maps its topPdfFind event to onPdfFind.
    assertEquals(listOf(MihrabPdfViewManager.NAME), managers.map { it.name })
    assertEquals(mapOf("registrationName" to "onPdfFind"), (managers[0] as MihrabPdfViewManager).exportedCustomDirectEventTypeConstants["topPdfFind"])
  }

  @Test fun foldPostureReportsTheHinge() {
    val fold = bridge.module("MihrabFoldPosture")
    assertEquals("none", (bridge.call(fold, "read")!!.resolved as ReadableMap).getString("state"))
    // A horizontal hinge 40 px tall across 1080 px, half open.
    val hinge = object : FoldingFeature {
      override val bounds = Rect(0, 1000, 1080, 1040)
      override val isSeparating = true
      override val occlusionType = FoldingFeature.OcclusionType.NONE
      override val orientation = FoldingFeature.Orientation.HORIZONTAL
      override val state = FoldingFeature.State.HALF_OPENED
    }
    // Feeds the layout straight to the module's private listener, as the window library would.
    ReflectionHelpers.getField<Consumer<WindowLayoutInfo>>(fold, "listener").accept(WindowLayoutInfo(listOf(hinge)))
    val read = bridge.call(fold, "read")!!.resolved as ReadableMap
    assertEquals(listOf("half", "horizontal"), listOf(read.getString("state"), read.getString("orientation")))
    // The change is reported with exactly one event.
    assertEquals("FoldPosture", bridge.events.single().first)
  }

  /** Waits for CrashRecorder's thread that reads the exit reasons. */
  private fun exitsRead() = Thread.getAllStackTraces().keys.filter { it.name == "mihrab-crash-exits" }.forEach { it.join(5_000) }

  @Test fun crashesAndExitsAreRecorded() {
    // Lets the reading that ran at start finish first, so it does not take the exit records added
    // below.
    exitsRead() // the start's own reading
    var handedOn: Throwable? = null
    Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
    val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // A last seen time of 1 makes both records below, at 5 and 6, new.
    app.getSharedPreferences("mihrab_crash", 0).edit().putLong("exitSeen", 1).commit()
    shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setReason(ApplicationExitInfo.REASON_CRASH)
      .setTimestamp(5).setDescription("boom at start").build())
    shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setReason(ApplicationExitInfo.REASON_USER_REQUESTED).setTimestamp(6).build())
    CrashRecorder.install(app)
    val error = IllegalStateException("the widget fell over")
    // Calls the installed handler directly on this thread, as the runtime would for an uncaught
    // exception.
    Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), error)
    // The handler passes the error on to the one that was in place before it.
    assertEquals(error, handedOn)
    val last = JSONObject(File(app.filesDir, "crash/last.json").readText())
    assertEquals(IllegalStateException::class.java.name, last.getString("type"))
    assertEquals("the running app's version", "2.32.1 (291)", last.getString("version"))
    assertTrue(last.getString("trace").contains("the widget fell over"))
    exitsRead()
    val recorded = JSONArray(File(app.filesDir, "crash/exits.json").readText())
    // Only the crash is kept; the exit the user asked for is dropped.
    assertEquals("only the reasons worth keeping", 1, recorded.length())
    assertEquals("crash", recorded.getJSONObject(0).getString("reason"))
    // The last seen time still moves to 6, the newest record, even though that one was not kept.
    assertEquals(6L, app.getSharedPreferences("mihrab_crash", 0).getLong("exitSeen", 0))
  }

  @Test fun theAlertGateStartsJavaScriptOnlyWhenThereIsWork() {
    assertTrue("not a passive event", BackgroundEvents.wantsJavaScript(1, null))
    assertFalse("nothing waiting", BackgroundEvents.wantsJavaScript(3, null))
    val now = System.currentTimeMillis()
    fun delivered(until: Long) = Bundle().apply { putBundle("data", Bundle().apply { putString(AlertEventGate.COVERED_UNTIL_KEY, until.toString()) }) }
    // Alerts covered only 30 hours ahead run out within 48 hours, so JavaScript is needed; at 72
    // hours it is not.
    assertTrue("alerts end within 48 hours", BackgroundEvents.wantsJavaScript(3, delivered(now + 30 * 3_600_000L)))
    assertFalse("alerts cover the next days", BackgroundEvents.wantsJavaScript(3, delivered(now + 72 * 3_600_000L)))
    // With event type 0 the coverage is not looked at.
    assertFalse("coverage matters for delivered events only", BackgroundEvents.wantsJavaScript(0, delivered(now + 1)))
    // A value that is not a number gives no time.
    assertNull(AlertEventGate.coveredUntil(Bundle().apply { putBundle("data", Bundle().apply { putString("coveredUntil", "soon") }) }))
    WidgetTasbihQueue.append(app, "inc")
    // A waiting tasbih tap calls for JavaScript even with no event data.
    assertTrue("taps are waiting", BackgroundEvents.wantsJavaScript(3, null))
    BackgroundEvents.setGate { _, _ -> error("broken") }
    // A gate that throws counts as wanting JavaScript.
    assertTrue("a failing gate starts JavaScript", BackgroundEvents.wantsJavaScript(3, null))
    // Puts the app's gate back so later tests do not find the throwing one.
    AlertEventGate.install(app)
  }

  /** Android refusing a foreground start, as it does for an app in the background. */
  @Implements(Service::class)
  class RefusingService : ShadowService() {
    /**
     * Every foreground start in tests that use this shadow throws, as Android does for an app in
     * the background.
     */
    @Implementation
    override fun startForeground(id: Int, notification: Notification, type: Int): Unit = throw ForegroundServiceStartNotAllowedException("refused")
  }

  /**
   * The extras that notifee's service reads when starting: a hash code, the notification and its
   * bundle.
   */
  private fun notifeeStart() = Intent().putExtra("hashCode", 7)
    .putExtra("notification", Notification.Builder(app, "downloads").build())
    .putExtra("notificationBundle", Bundle().apply { putString("id", "download"); putBundle("android", Bundle()) })

  @Test @Config(shadows = [RefusingService::class])
  fun aRefusedForegroundStartStopsTheService() {
    val service = Robolectric.buildService(DownloadForegroundService::class.java, notifeeStart()).create()
    // The refused start returns START_NOT_STICKY and the service stops itself.
    assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(notifeeStart(), 0, 1))
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    assertNull(ForegroundService.a)
    assertEquals(-1, ForegroundService.b)
  }

  @Test fun aTimedOutServiceStops() {
    val service = Robolectric.buildService(DownloadForegroundService::class.java).create().get()
    // The timeout stops the service on its own.
    service.onTimeout(1, 1)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test fun reactNativesNetworkingKeepsNoCookies() {
    // Builds the client React Native's networking uses.
    val jar = OkHttpClientProvider.createClient(app).cookieJar
    val url = "https://example.org/".toHttpUrl()
    jar.saveFromResponse(url, listOf(Cookie.parse(url, "session=1")!!))
    // A cookie saved from a response is never handed back for a request.
    assertTrue(jar.loadForRequest(url).isEmpty())
    assertTrue(jar is NoCookieJar)
  }
}
