/*
 * Drives the live-activity module through the test bridge: a payload is displayed, the texts of
 * the one ongoing notification are read back, the scheduled alarm is replayed into its receiver to
 * move the countdown on, and cancel clears it. The default time zone is captured when the test
 * object is built and put back after each test, since each test starts from the noon fixture.
 */
package com.dorvatro

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.widget.FrameLayout
import com.dorvatro.contract.WidgetContract
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.TimeZone

/** The ongoing notification that counts down to the next prayer. */
@RunWith(RobolectricTestRunner::class)
class LiveActivityTest {
  private val zone = TimeZone.getDefault()
  private val bridge = TestBridge()
  private val app = bridge.app
  private val module = bridge.module("MihrabLiveActivity")
  /**
   * A getter, so each read takes a fresh shadow of the notification manager.
   */
  private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

  @Before fun noon() = Fixtures.atNoon()
  @After fun restore() = TimeZone.setDefault(zone)

  /**
   * Inflates the expanded view into a throwaway frame and collects its texts; single() fails if no
   * notification or more than one is posted.
   */
  private fun shown(): List<String> = notifications.allNotifications.single().bigContentView.let { Fixtures.texts(it.apply(app, FrameLayout(app))) }

  @Test fun showsTheNextPrayerThenTheOneAfterItOnceItCame() {
    val payload = WidgetContract.LiveActivity(1, days = Fixtures.payload().days, hijri = listOf(WidgetContract.DayText(Fixtures.today, "24 Jumada al-Akhirah")),
      words = WidgetContract.LiveActivityWords(atWord = "at"))
    assertEquals(true, bridge.call(module, "displayV2", payload.toJson().toString())!!.resolved)
    assertTrue(shown().toString(), shown().containsAll(listOf("24 Jumada al-Akhirah", "Asr", "at 15:00", "Fajr", "05:00", "Isha")))
    // The alarm for Asr's time brings the next one.
    val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.single()
    // The alarm's pending intent is delivered straight to the receiver, so the test does not wait
    // for the clock to reach Asr.
    val fired = shadowOf(alarm.operation).savedIntent
    LiveActivityReceiver().onReceive(app, fired)
    assertTrue(shown().toString(), shown().containsAll(listOf("Maghrib", "at 18:20")))
    assertEquals(true, bridge.call(module, "cancel")!!.resolved)
    assertTrue(notifications.allNotifications.isEmpty())
  }

  @Test fun aPayloadWithoutDaysIsRefused() {
    // An empty days list and JSON that does not even parse both get the same rejection.
    assertEquals("E_PAYLOAD: The payload has no days", bridge.call(module, "display", """{"schemaVersion":1,"days":[]}""")!!.rejected)
    assertEquals("E_PAYLOAD: The payload has no days", bridge.call(module, "displayV2", "{")!!.rejected)
    assertEquals("unsupported", bridge.call(module, "promotionStatus")!!.resolved)
  }
}
