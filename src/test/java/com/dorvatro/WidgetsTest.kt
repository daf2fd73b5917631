/*
 * Renders each home-screen widget receiver under Robolectric from a payload saved by Fixtures, and
 * checks the texts, text sizes and colours it produces. The tests also drive taps, the update
 * alarm and the error path through the widget classes. Each test starts at noon with the default
 * payload stored, and overwrites it with a copy when it needs other data. The tests share three
 * things: the "prayer_widget" preferences, the log and tasbih queues, which tests empty with take,
 * and the process time zone, which tearDown restores. A render comes back as an ordered list of
 * strings, so take(n) checks order and containsAll checks only presence.
 */
package com.dorvatro

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.graphics.Color
import android.widget.TextView
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.AppWidgetId
import com.dorvatro.contract.WallClock
import com.dorvatro.contract.WidgetContract
import com.dorvatro.glance.HijriGlanceWidget
import com.dorvatro.glance.LogTap
import com.dorvatro.glance.PrayerGlanceWidget
import com.dorvatro.glance.TasbihTap
import com.dorvatro.glance.GridCache
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.TimeZone

/** The home-screen widgets drawn from the stored payload, their taps and the machinery under them. */
@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
  /**
   * Read when the instance is built, before setUp, so it is the zone in force as each test starts;
   * tearDown puts it back so a zone set during a test does not leak into the next.
   */
  private val zone = TimeZone.getDefault()
  private val app = Fixtures.app
  /**
   * A getter, so each use fetches the preferences again rather than holding one instance across
   * tests.
   */
  private val prefs get() = app.getSharedPreferences("prayer_widget", Context.MODE_PRIVATE)

  @Before fun setUp() { Fixtures.atNoon(); Fixtures.store(Fixtures.payload()) }
  @After fun tearDown() = TimeZone.setDefault(zone)

  @Test fun prayerCardsShowTodaysTimesWithTheNextMarked() {
    val strip = Fixtures.render(TimesWidgetReceiver::class.java)
    // Passing the list as the message prints the whole render when an item is missing.
    assertTrue(strip.toString(), strip.containsAll(listOf("Today · Sarajevo", "Fajr", "05:00", "Sunrise", "06:20", "Asr", "15:00", "Isha", "19:50")))
    // Noon falls after 11:40 and before Asr at 15:00, so Asr is next. Only the prefix is checked,
    // leaving the remaining-time wording free.
    assertTrue(strip.toString(), "Next: Asr in " in strip)
    val tall = Fixtures.render(TimesTallWidgetReceiver::class.java, 320, 220)
    assertTrue(tall.toString(), tall.containsAll(listOf("11:40", "15:00", "Next: Asr in ")))
    val small = Fixtures.render(NextPrayerWidgetReceiver::class.java, 160, 160)
    // The first four items in order: the header, the refresh glyph, then the next event's name and
    // time.
    assertEquals(listOf("Today · Sarajevo", "↻", "Asr", "15:00"), small.take(4))
  }

  @Test fun twelveHourTimesFitTheirCells() {
    Fixtures.store(Fixtures.payload().copy(clock = WidgetContract.Clock(hour12 = true, am = "am", pm = "pm")))
    fun times(receiver: Class<*>, width: Int): List<TextView> =
      Fixtures.textViews(Fixtures.view(receiver, width, 240)).filter { Regex("\\d+:\\d\\d( [ap]m)?").matches(it.text) }
    // Worked bound at 250 dp: each cell gets (250 - 24) / 6 ≈ 37.7, so the eight-character "11:40
    // am" needs textSize × 0.58 × 8 ≤ 37.7, a size of at most about 8.1. The 0.01 absorbs float
    // rounding.
    for (receiver in listOf(TimesWidgetReceiver::class.java, TimesTallWidgetReceiver::class.java)) for (width in listOf(250, 320)) {
      val shown = times(receiver, width)
      // Twelve-hour times drop the leading zero and take the payload's suffixes, so 15:00 shows as
      // "3:00 pm" and 19:50 as "7:50 pm".
      assertEquals(listOf("5:00 am", "6:20 am", "11:40 am", "3:00 pm", "6:20 pm", "7:50 pm"), shown.map { it.text.toString() })
      // Six cells across the card's inner width, each character about 0.58 em, as the settings preview measures.
      for (t in shown) assertTrue("${t.text} at $width dp", t.textSize * 0.58f * t.text.length <= (width - 24) / 6f + 0.01f)
    }
    // Back to the default clock, to show that the shrinking applies only to twelve-hour text.
    Fixtures.store(Fixtures.payload())
    assertEquals("24-hour times keep their size", 15f, times(TimesWidgetReceiver::class.java, 320).first().textSize)
  }

  @Test fun theSmallCardNamesTheEventItCountsTo() {
    val p = Fixtures.payload()
    // An extra row at 14:00 comes before Asr.
    Fixtures.store(p.copy(days = listOf(p.days[0].copy(extras = listOf(WidgetContract.Row("Duha", "Duha", minutes = 840)))) + p.days.drop(1)))
    assertEquals(listOf("Today · Sarajevo", "↻", "Duha", "14:00"), Fixtures.render(NextPrayerWidgetReceiver::class.java, 160, 160).take(4))
    // At a height of 40 the strip has one row, with the next event's name and time joined by two
    // spaces.
    assertTrue("the one-row strip", "Duha  14:00" in Fixtures.render(TimesWidgetReceiver::class.java, 320, 40))
  }

  @Test fun theWidgetsRedrawWhenThePrayerComes() {
    val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    Fixtures.place(TimesWidgetReceiver::class.java)
    // At noon the next event is Asr, so the alarm is set for 900 minutes, which is 15:00 on the
    // fixture day.
    PrayerWidgetProvider.requestUpdate(app)
    val asr = alarms.nextScheduledAlarm!!
    assertEquals(WallClock.epochMs(Fixtures.today, 900), asr.triggerAtMs)
    // Asr's time comes: the alarm's broadcast is handed to its receiver.
    Fixtures.at(15)
    // Cleared so that the check below sees only the broadcasts the alarm's receiver sends.
    shadowOf(app).clearBroadcastIntents()
    val intent = shadowOf(asr.operation).savedIntent
    (Class.forName(intent.component!!.className).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, intent)
    assertTrue(shadowOf(app).broadcastIntents.any { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE })
    assertTrue("Next: Maghrib in " in Fixtures.render(TimesWidgetReceiver::class.java))
    // After Asr the next alarm goes to 1100 minutes, which is 18:20, Maghrib's time.
    assertEquals(WallClock.epochMs(Fixtures.today, 1100), alarms.nextScheduledAlarm!!.triggerAtMs)
    Fixtures.store(null)
    PrayerWidgetProvider.requestUpdate(app)
    // With the payload gone, requestUpdate leaves no alarm scheduled.
    assertNull("no payload, no alarm", alarms.nextScheduledAlarm)
  }

  @Test fun withoutALivePayloadTheCardsAskToOpenTheApp() {
    Fixtures.store(null)
    for (receiver in listOf(TimesWidgetReceiver::class.java, LogWidgetReceiver::class.java, StreakWidgetReceiver::class.java)) {
      assertTrue(Fixtures.render(receiver).contains("Open the app to set up your prayer times"))
    }
  }

  @Test fun aFailingCardLeavesTheErrorCard() {
    val id = Fixtures.place(TimesWidgetReceiver::class.java)
    // Called directly with a placed widget's id, so the view stored for that id must hold only the
    // error string.
    PrayerGlanceWidget(PrayerGlanceWidget.Entry.STRIP).onCompositionError(app, AppWidgetId(id), id, IllegalStateException("broken"))
    val shown = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)
    assertEquals(listOf(app.getString(R.string.widget_error)), Fixtures.texts(shown))
  }

  @Test fun requestUpdateReachesEveryPlacedWidget() {
    val times = Fixtures.place(TimesWidgetReceiver::class.java, 3)
    val hijri = Fixtures.place(PrayerWidgetHijriProvider::class.java, 4)
    PrayerWidgetProvider.requestUpdate(app)
    val sent = shadowOf(app).broadcastIntents.filter { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
    // Each receiver class gets its own update broadcast carrying only its own widget's id; a
    // widget of one kind never appears in the other kind's intent.
    assertEquals(mapOf(TimesWidgetReceiver::class.java.name to listOf(times), PrayerWidgetHijriProvider::class.java.name to listOf(hijri)),
      sent.associate { it.component!!.className to it.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList() })
  }

  @Test fun coloursFollowTheStoredStyle() {
    prefs.edit().putInt("widget_bg_opacity", 50).putString("widget_highlight_id", "blue").commit()
    // 50% opacity gives alpha 0x7F, since 255 × 0.5 = 127.5 is cut to 127. The highlight stays
    // fully opaque. true selects the dark surface and false the light one.
    assertEquals(0x7F1C1C1E to 0xFF4A8FE0.toInt(), PrayerWidgetProvider.resolvedColors(app, true))
    assertEquals("by day the card is light", 0x7FF2F2F7, PrayerWidgetProvider.resolvedColors(app, false).first)
    // A custom highlight takes its hex. A hex sky background replaces the surface but keeps the
    // opacity's 0x7F alpha.
    prefs.edit().putString("widget_highlight_id", "custom").putString("widget_highlight_hex", "#123456").putString("widget_sky_bg", "#AABBCC").commit()
    assertEquals(0x7FAABBCC to 0xFF123456.toInt(), PrayerWidgetProvider.resolvedColors(app, true))
    prefs.edit().putString("widget_sky_bg", "schedule").putString("widget_sky_schedule", """[[0,"#010203","#040506"]]""").commit()
    // With a single schedule entry, at 0, the surface is that entry's second colour, again at
    // alpha 0x7F.
    assertEquals("the sky schedule's surface", 0x7F040506, PrayerWidgetProvider.resolvedColors(app, true).first)
    prefs.edit().putString("widget_text_hex", "#FF0000").commit()
    assertEquals(Color.RED, PrayerWidgetDisplay.read(app).text)
  }

  @Test fun aLoggingTapIsQueuedOnceAndShown() {
    runBlocking { LogTap().onAction(app, AppWidgetId(1), actionParametersOf(LogTap.DATE to Fixtures.today, LogTap.PRAYER to "Asr")) }
    // A single tap queues exactly one entry for that prayer.
    assertEquals(listOf("Asr"), WidgetLogQueue.read(app).map { it.p })
    val shown = Fixtures.render(LogWidgetReceiver::class.java, 370, 112)
    // The waiting line counts the queued tap that the app has not taken yet.
    assertTrue(shown.toString(), shown.containsAll(listOf("Today", "2/5 logged", "Asr", "15:00", "1 waiting for the app")))
    // While the queue is not empty, the gate reports log taps as waiting work.
    assertEquals("log taps waiting", AlertEventGate.workWaiting(app, 3, null, 0L))
    assertEquals(listOf(Fixtures.today to "Asr"), WidgetLogQueue.take(app).map { it.d to it.p })
    // take removes what it returns, so a second call finds nothing.
    assertTrue(WidgetLogQueue.take(app).isEmpty())
  }

  @Test fun streakAndReadingCardsShowTheirValues() {
    val streak = Fixtures.render(StreakWidgetReceiver::class.java, 320, 220)
    assertTrue(streak.toString(), streak.containsAll(listOf("12 days", "Best 40 · 1 logged today · 2 to make up")))
    val reading = Fixtures.render(PrayerWidgetReadingProvider::class.java, 250, 180)
    assertTrue(reading.toString(), reading.containsAll(listOf("Al-Kahf 18:10", "Page 294 · Juz 15", "294 of 604 pages")))
    Fixtures.store(Fixtures.payload().copy(reading = WidgetContract.Reading(started = false, downloaded = false)))
    assertTrue(Fixtures.render(PrayerWidgetReadingProvider::class.java).contains("Download the Mushaf in the app to begin reading."))
    val yesterday = WallClock.dateKey(System.currentTimeMillis() - 86_400_000)
    Fixtures.store(Fixtures.payload().copy(reading = Fixtures.payload().reading!!.copy(lastReadAt = WallClock.epochMs(yesterday, 23 * 60))))
    assertTrue("read at 23:00, seen at noon", Fixtures.render(PrayerWidgetReadingProvider::class.java, 250, 180).contains("No bookmarks · Last read yesterday"))
  }

  @Test fun practiceGridFitsItsRoomAndMarksLoggedDays() {
    // At density 2, a 300 × 84 dp area is 600 × 168 px. These are the bounds checked below for
    // columns and for the seven rows.
    val g = PracticeGridBitmap.layoutFor(300, 84, 2f, 210)
    assertEquals(7, g.rows)
    assertTrue(g.columns * g.cellWPx + (g.columns - 1) * g.gapPx <= 600)
    assertTrue(g.rows * g.cellHPx + (g.rows - 1) * g.gapPx <= 168)
    val days = JSONArray("""[{"d":"a","kw":5,"l":5},{"d":"b","kw":5,"l":0}]""")
    // With 10 px cells and a 2 px gap stacked down one column, the second day's cell starts at y
    // 12. So (5, 5) lies in the first day's cell and (5, 17) in the second's.
    val bitmap = PracticeGridBitmap.render(days, 2, 1, 10, 10, 2, 0xFF00AA55.toInt())
    assertEquals("a logged day is filled", 255, Color.alpha(bitmap.getPixel(5, 5)))
    assertTrue("a day without prayers is faint", Color.alpha(bitmap.getPixel(5, 17)) < 60)
    // Setting since to the second day's key blanks the first day, even though it is logged.
    assertTrue("days before since are blank", Color.alpha(PracticeGridBitmap.render(days, 2, 1, 10, 10, 2, Color.GREEN, since = "b").getPixel(5, 5)) < 60)
    // Emptied so that bitmaps rendered here do not carry over to other tests.
    GridCache.clear()
  }

  @Test fun tasbihAndHijriCards() {
    val tasbih = Fixtures.render(PrayerWidgetTasbihProvider::class.java, 250, 160)
    assertTrue(tasbih.toString(), tasbih.containsAll(listOf("SubhanAllah", "21 of 33", "Today 120 · 3 rounds", "+1", "Reset", "Next")))
    runBlocking { TasbihTap().onAction(app, AppWidgetId(1), actionParametersOf(TasbihTap.ACTION to "inc")) }
    // An unknown action is dropped: the queue ends up holding only the +1.
    runBlocking { TasbihTap().onAction(app, AppWidgetId(1), actionParametersOf(TasbihTap.ACTION to "bogus")) }
    assertEquals("tasbih taps waiting", AlertEventGate.workWaiting(app, 3, null, 0L))
    assertEquals(listOf(WidgetContract.TasbihAction.INC), WidgetTasbihQueue.take(app).map { it.a })
    assertTrue(WidgetTasbihQueue.take(app).isEmpty())
    assertTrue(Fixtures.render(PrayerWidgetHijriProvider::class.java, 160, 160).containsAll(listOf("24 Jumada al-Akhirah", "1448", "Rajab in 6 days")))
  }

  @Test fun theTasbihCardShowsItsWaitingTaps() {
    // Set to 32 so that a single +1 completes the round of 33.
    Fixtures.store(Fixtures.payload().let { it.copy(tasbih = it.tasbih!!.copy(count = 32)) })
    fun tap(action: String) = runBlocking { TasbihTap().onAction(app, AppWidgetId(1), actionParametersOf(TasbihTap.ACTION to action)) }
    fun shown() = Fixtures.render(PrayerWidgetTasbihProvider::class.java, 250, 160)
    tap("inc")
    // The card adds the queued taps to the stored count before drawing.
    assertTrue(shown().toString(), shown().containsAll(listOf("33 of 33", "Complete · Today 120 · 3 rounds")))
    tap("reset"); tap("next"); tap("inc")
    // After reset and Next, the +1 is not added on the card until the app supplies the next dhikr,
    // so the card shows 0.
    assertTrue("a +1 after Next waits for the next dhikr's words", "0 of 33" in shown())
    WidgetTasbihQueue.take(app)
    // With the queue emptied, the card falls back to the stored count of 32.
    assertTrue("the app took them", "32 of 33" in shown())
  }

  @Test fun hijriCardCountsTheDaysToTheNextMonth() {
    val hijri = WidgetContract.Hijri("2026-03-01", 24, 6, 1448, "Jumada al-Akhirah", nextMonthName = "Rajab", nextMonthInDays = 6)
    val payload = Fixtures.payload().copy(hijri = hijri)
    // Two days after the stored key, the day moves from 24 to 26 and the wait shrinks from 6 to 4.
    HijriGlanceWidget.todayOf(payload, "2026-03-03")!!.let { assertEquals(26, it.day); assertEquals(4, it.nextMonthInDays) }
    // Six days after the stored key, the counted month change has come, so with no entry for that
    // day there is no result.
    assertNull("the next month has begun", HijriGlanceWidget.todayOf(payload, "2026-03-07"))
    val own = hijri.copy(dateKey = "2026-03-07", day = 1, month = 7, monthName = "Rajab")
    // An entry in hijriDays for the exact day is returned as it stands, ahead of counting from the
    // stored day.
    assertEquals(own, HijriGlanceWidget.todayOf(payload.copy(hijriDays = listOf(own)), "2026-03-07"))
  }
}
