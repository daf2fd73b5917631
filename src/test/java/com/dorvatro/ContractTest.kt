/*
 * Robolectric tests for the widget contract and the pure helpers the cards rely on. They run with
 * UTC as the default zone, so WallClock calls that take no zone give fixed results, and the
 * original default is restored after each test. Payloads are built in code with the day helper, or
 * parsed from JSON, and then passed to Schedule, WidgetInstants and the card-fit functions. Most
 * assertions trace concrete minute counts or dp sizes through those functions.
 */
package com.dorvatro

import com.dorvatro.cardfit.CardInk
import com.dorvatro.cardfit.GraphRoom
import com.dorvatro.cardfit.RungFit
import com.dorvatro.cardfit.fitLogCard
import com.dorvatro.cardfit.graphRoom
import com.dorvatro.cardfit.stripVariant
import com.dorvatro.contract.WallClock
import com.dorvatro.contract.WidgetContract
import com.dorvatro.contract.WidgetContract.Day
import com.dorvatro.contract.WidgetContract.Payload
import com.dorvatro.contract.WidgetContract.Row
import com.dorvatro.contract.WidgetInstants
import com.dorvatro.glance.Now
import com.dorvatro.glance.Schedule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.TimeZone

/** The widget contract's parsing, the wall clock, the schedule and the cards' size and ink rules. */
@RunWith(RobolectricTestRunner::class)
class ContractTest {
  /**
   * The default zone is captured when the instance is built, so restore() can put it back after
   * utc() changes it.
   */
  private val zone = TimeZone.getDefault()

  @Before fun utc() = TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
  @After fun restore() = TimeZone.setDefault(zone)

  /**
   * The five prayer keys are zipped with the minutes given, so fewer minutes give fewer rows and
   * extra ones are dropped; each key is also used as the row's name.
   */
  private fun day(key: String, vararg minutes: Int, estimated: Boolean = false) = Day(
    key, prayers = listOf("Fajr", "Dhuhr", "Asr", "Maghrib", "Isha").zip(minutes.toList()).map { (k, m) -> Row(k, k, minutes = m) },
    estimated = estimated,
  )

  @Test fun payloadKeysAreRequiredOrFallBack() {
    // A missing schemaVersion, a days value that is not an array, and JSON that does not parse all
    // give null rather than a partial payload.
    assertNull("no schemaVersion", Payload.parse("""{"days":[]}"""))
    assertNull("days must be an array", Payload.parse("""{"schemaVersion":2,"days":{}}"""))
    assertNull("not JSON", Payload.parse("{"))
    // Here every section holds some bad entries: null and numeric days, a day without a date key,
    // a row without a key, a fractional minute, a clock given as a string, and mixed tasbih
    // counts.
    val p = Payload.parse("""{"schemaVersion":2.0,"days":[null,7,{"prayers":[]},{"dateKey":"2026-01-01","prayers":[{"name":"no key"},{"key":"Fajr","minutes":300.5}]}],
      "clock":"bad","tasbih":{"counts":[1,"x",null,2]},"sinceAdhanMinutes":12}""")!!
    assertEquals("whole doubles read as ints", 2, p.schemaVersion)
    assertEquals("bad days are skipped", listOf("2026-01-01"), p.days.map { it.dateKey })
    // A minute of 300.5 leaves the row with its default minutes, while the keyless row disappears
    // altogether.
    assertEquals("a keyless row is dropped, a fractional minute is no minute", listOf(Row("Fajr")), p.days[0].prayers)
    // A clock of the wrong type falls back to the default Clock().
    assertEquals(WidgetContract.Clock(), p.clock)
    assertEquals("wrong-typed entries are skipped", listOf(1, 2), p.tasbih!!.counts)
    assertEquals(12, p.sinceAdhanMinutes)
    assertNull(p.practice)
  }

  @Test fun valuesRoundTrip() {
    // A payload with clock, place, one day, reading, khatmah and tasbih filled in must survive
    // toJson and then parse unchanged.
    val p = Payload(2, "ar", WidgetContract.Clock(true, "ص", "م", true), "Makkah", listOf(day("2026-03-01", 300, 740, 950, 1100, 1190)),
      reading = WidgetContract.Reading(surah = 2, lastReadAt = 5L, khatmah = WidgetContract.Khatmah(day = 3)),
      tasbih = WidgetContract.Tasbih(label = "x", counts = listOf(1), unboundedFlags = listOf(true)), sinceAdhanMinutes = 4)
    assertEquals(p, Payload.parse(p.toJson().toString()))
    val entry = WidgetContract.TasbihQueueEntry(WidgetContract.TasbihAction.NEXT, 12L)
    assertEquals(entry, WidgetContract.TasbihQueueEntry.parse(entry.toJson().toString()))
    // The enum name INC is not accepted as action text, so this entry parses to null.
    assertNull("an unknown action is no entry", WidgetContract.TasbihQueueEntry.parse("""{"a":"INC","t":1}"""))
    assertEquals("a fractional time is truncated", 7L, WidgetContract.LogQueueEntry.parse("""{"d":"x","p":"y","t":7.9}""")!!.t)
    // A Hijri object holding only day and month parses to null.
    assertNull(WidgetContract.Hijri.parse("""{"day":1,"month":2}"""))
    // Only non-null mapper results are kept: the first object gives 1, the bare 3 gives null, and
    // the empty object's 0 fails the positive check.
    assertEquals(listOf(1), WidgetContract.readList("""[{"v":1},3,{}]""") { it?.optInt("v")?.takeIf { v -> v > 0 } })
  }

  @Test fun wallClockCrossesMidnight() {
    val noon = WallClock.epochMs("2026-03-01", 720)!!
    assertEquals("2026-03-01", WallClock.dateKey(noon))
    assertEquals(720, WallClock.minutesOf(noon))
    // 1500 minutes is 1440 plus 60, so the instant lands at 01:00 of the following day, as the
    // next assertion checks.
    assertEquals("1500 minutes fall on the next day", "2026-03-02", WallClock.dateKey(WallClock.epochMs("2026-03-01", 1500)!!))
    assertEquals(60, WallClock.minutesOf(WallClock.epochMs("2026-03-01", 1500)!!))
    assertNull(WallClock.epochMs("March 1st", 0))
    val berlin = TimeZone.getTimeZone("Europe/Berlin")
    // On the day the clocks go forward in the given zone, minute 750 survives the round trip when
    // that same zone is passed to both calls.
    assertEquals("wall-clock minutes on the day the clocks go forward", 750,
      WallClock.minutesOf(WallClock.epochMs("2027-03-28", 750, berlin)!!, berlin))
    assertEquals("05:07", WallClock.text(307, WidgetContract.Clock()))
    // 750 minutes is 12:30, and it is printed with the period text first because periodFirst is
    // set.
    assertEquals("PM 12:30", WallClock.text(750, WidgetContract.Clock(hour12 = true, periodFirst = true)))
    // 1445 minutes is 1440 plus 5, which gives 12:05 on the 12-hour clock with the AM period after
    // the time.
    assertEquals("12:05 AM", WallClock.text(1445, WidgetContract.Clock(hour12 = true)))
    assertEquals("–", WallClock.text(null, WidgetContract.Clock()))
  }

  /**
   * The epoch, date key and minutes given to Now are kept consistent by deriving the epoch from
   * the other two.
   */
  private fun now(key: String, minutes: Int) = Now(WallClock.epochMs(key, minutes)!!, key, minutes)

  @Test fun scheduleFindsTheNextEvent() {
    val today = day("2026-03-01", 300, 740, 950, 1100, 1190)
    val tomorrow = day("2026-03-02", 299, 740, 951, 1101, 1191)
    val p = Payload(2, days = listOf(today, tomorrow))
    // Minute 800 lies between Dhuhr at 740 and Asr at 950, so Asr is next.
    assertEquals("upcoming today", "Asr", Schedule.of(p, now("2026-03-01", 800))!!.next!!.row.key)
    Schedule.of(p, now("2026-03-01", 1200))!!.let {
      // At 1200, after Isha at 1190, the next event is tomorrow's Fajr counted from today's
      // midnight: 299 plus 1440 gives 1739.
      assertEquals("after the last prayer: tomorrow's Fajr", 299 + 1440, it.next!!.at)
      assertEquals("the card moves to tomorrow", "2026-03-02", it.shown.dateKey)
      assertEquals("the table stays today's", "2026-03-01", it.table.dateKey)
    }
    val estimated = Payload(2, days = listOf(today, day("2026-03-02", 310, 740, 950, 1100, 1190, estimated = true)))
    assertEquals("an estimated next day gives only its Fajr", "Fajr", Schedule.of(estimated, now("2026-03-01", 1195))!!.next!!.row.key)
    // Isha at 1470 (00:30) of the day before is still ahead at 00:10.
    val night = Payload(2, days = listOf(day("2026-02-28", 300, 740, 950, 1100, 1470), today))
    assertEquals(30, Schedule.of(night, now("2026-03-01", 10))!!.next!!.at)
    // With no days at all, Schedule.of returns null.
    assertNull(Schedule.of(Payload(2, days = emptyList()), now("2026-03-01", 0)))
  }

  @Test fun instantsScanForwardAndFallBackToTomorrowsFajr() {
    val at = WallClock.epochMs("2026-03-01", 740)!!
    // Now sits exactly on Dhuhr at 740, which counts as passed, so 950 is next.
    val next = WidgetInstants.next(at, "2026-03-01", listOf(300, 740, 950), "2026-03-02", listOf(301))!!
    assertEquals("a time equal to now has passed", 950, next.minutes)
    // Adding 600 minutes puts now at 1340, past 950, so the result is the next day's 301 with
    // nextDay set.
    val late = WidgetInstants.next(at + 600 * 60_000L, "2026-03-01", listOf(300, 740, 950), "2026-03-02", listOf(301))!!
    assertTrue(late.nextDay)
    assertEquals(301, late.minutes)
    // At 00:05, the previous day's 1470, which is 00:30 today, is still ahead and earlier than
    // today's 300, so it wins with 30.
    val spill = WidgetInstants.next(WallClock.epochMs("2026-03-02", 5)!!, "2026-03-02", listOf(300), null, emptyList(),
      prevDayKey = "2026-03-01", prevDayMinutes = listOf(1190, 1470))!!
    assertEquals(30, spill.minutes)
  }

  @Test fun logCardShrinksPillThenGapsThenTextThenDrops() {
    // Heights are the sizes themselves: the card needs 92 dp as drawn at first.
    fun fit(room: Int) = fitLogCard(room, 14f, 1f, 2, 26, 16, 8f, { it }, { it })
    val roomy = fit(92)
    // At the full 92 dp nothing shrinks: pill 26, around 8, between 2 and sub 4.
    assertEquals(listOf(26, 8, 2, 4), listOf(roomy.pillDp, roomy.aroundDp, roomy.betweenDp, roomy.subDp))
    // At 85 dp, 7 dp must go, and the pill absorbs all of it, 26 down to 19.
    fit(85).let { assertEquals("the pill shrinks first", 19, it.pillDp); assertEquals(8, it.aroundDp) }
    // At 75 dp, 17 dp must go: the pill stops at 16, taking 10, and the gap around it drops from 8
    // to 1, taking the other 7.
    fit(75).let { assertEquals(16, it.pillDp); assertEquals("then the gap around it", 1, it.aroundDp) }
    fit(60).let { assertEquals("then the line's text, to the floor", 8f, it.lineSp); assertEquals(10f, it.nameSp); assertEquals(10f, it.footSp) }
    // By 40 dp the foot and line are both dropped while the name is kept; at 1 dp the name goes
    // too.
    fit(40).let { assertFalse("then the foot", it.foot); assertFalse("then the line", it.line); assertTrue(it.name) }
    fit(1).let { assertFalse(it.name) }
    // A room of 0 means unmeasured, and it gives exactly the same fit as 92 dp.
    assertEquals("unmeasured draws as asked", roomy, fit(0))
  }

  @Test fun stripAndGraphRoom() {
    // At 130 the strip is neither tight nor one row. At 100 it is tight with the third argument,
    // 80, as its budget. At 50 it is one row with the last argument, 40, as its budget.
    assertEquals(false to false, stripVariant(130, 120, 80, 100, 60, 40).let { it.tight to it.oneRow })
    stripVariant(100, 120, 80, 100, 60, 40).let { assertTrue(it.tight); assertFalse(it.oneRow); assertEquals(80, it.budgetDp) }
    stripVariant(50, 120, 80, 100, 60, 40).let { assertTrue(it.oneRow); assertEquals(40, it.budgetDp) }
    assertFalse("unmeasured", stripVariant(0, 120, 80, 100, 60, 40).tight)
    // A room of 100 gives the 30 budget without the second flag, 60 sets both flags with the 10
    // budget, and a null third argument gives NONE.
    assertEquals(GraphRoom(true, false, 30), graphRoom(100, 30, 10, 40))
    assertEquals(GraphRoom(true, true, 10), graphRoom(60, 30, 10, 40))
    assertEquals(GraphRoom.NONE, graphRoom(60, 30, null, 40))
  }

  @Test fun rungFitTakesTheNearestFittingRung() {
    val rungs = listOf(220f to 112f, 370f to 66f, 370f to 240f)
    // A width 0.6 short of 220 still selects the 220 by 112 rung.
    assertEquals(220f to 112f, RungFit.bestFit(rungs, 219.4f, 120f))
    // When no rung fits, the smallest is chosen: 370 by 66 covers 24420, less than the 24640 of
    // 220 by 112.
    assertEquals("nothing fits: the smallest", 370f to 66f, RungFit.bestFit(rungs, 100f, 50f))
    assertNull(RungFit.bestFit(emptyList(), 1f, 1f))
  }

  @Test fun inkKeepsContrast() {
    val white = 0xFFFFFFFF.toInt()
    val black = 0xFF000000.toInt()
    // White on black reaches the contrast ratio of 21, the highest the WCAG formula can give.
    assertEquals(21.0, CardInk.contrast(white, black), 0.01)
    assertEquals(CardInk.DARK_TEXT, CardInk.fallbackText(white))
    assertEquals(CardInk.LIGHT_TEXT, CardInk.fallbackText(0xFF1C1C1E.toInt()))
    val pale = CardInk.accentText(0xFFFFFF00.toInt(), white)
    // The check applies the same ACCENT_TEXT_MIN bound, so any darkening that reaches it passes.
    assertTrue("a pale accent is darkened to read", CardInk.contrast(pale, white) >= CardInk.ACCENT_TEXT_MIN)
    assertNull("a transparent card draws nothing", CardInk.paleSeeThrough(0x00FFFFFF))
    // The colour given without alpha comes back opaque.
    assertEquals("a readable text colour is kept", 0xFF000000.toInt(), CardInk.text(0x000000, white))
  }

  @Test fun skyScheduleTakesTheLatestAnchor() {
    // Each anchor is a minute followed by two colours; the anchor at -1 and the one containing
    // "bad" are the invalid entries.
    val json = """[[360,"#112233","#445566"],[-1,"#000000","#000000"],[720,"#AABBCC","bad"],[1080,"#778899","#001122"]]"""
    // At minute 800 the 720 anchor is invalid, so the latest valid anchor at or before 800 is 360.
    assertEquals("#112233" to "#445566", WidgetSkySchedule.colorsAt(json, 800))
    // Minute 100 comes before every anchor, so the result wraps to the last valid one, 1080.
    assertEquals("before every anchor: the last valid one", "#778899" to "#001122", WidgetSkySchedule.colorsAt(json, 100))
    assertNull(WidgetSkySchedule.colorsAt("not json", 0))
  }
}
