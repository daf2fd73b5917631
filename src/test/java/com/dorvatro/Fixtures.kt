/*
 * Holds what the tests share: the running application, a device clock moved so that its local time
 * is noon, a payload of two days of prayer times and the other widget data, and widgets placed and
 * drawn the way a launcher would. The clock has to be set before the payload is built, since today
 * and tomorrow are read from the clock each time. quietWorkManager replaces WorkManager so that
 * queued work stays in its database, where queuedInput reads it back. store writes the payload
 * where the widgets read it, and place, render and view then place a widget and turn its composed
 * views into real ones and their texts.
 */
package com.dorvatro

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.TaskExecutor
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.dorvatro.contract.WallClock
import com.dorvatro.contract.WidgetContract
import com.dorvatro.contract.WidgetContract.Row
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.TimeZone

/** A day of prayers for the tests, a clock at noon, and widgets placed and drawn as a launcher would. */
object Fixtures {
  /**
   * A getter, so each use reads the application Robolectric set up for the current test.
   */
  val app get() = RuntimeEnvironment.getApplication() as MainApplication

  /** Puts the device's zone where it is now between 12:00 and 13:00, so that today has past and coming prayers. */
  fun atNoon() = at(12)

  /** Puts the device's zone where it is now between [local]:00 and an hour later. */
  fun at(local: Int) {
    // Hours since the epoch mod 24, which is the hour in UTC right now.
    val hour = ((System.currentTimeMillis() / 3_600_000) % 24).toInt()
    // The offset is the wanted hour minus the UTC hour: at 09:30 UTC, at(12) sets GMT+03:00 and
    // local time is 12:30. %+03d always writes a sign and two digits, as in "+03" or "-05".
    TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", local - hour)))
  }

  /**
   * Getters, so each reading takes the clock and zone as they are at that moment, after at has
   * moved them.
   */
  val today get() = WallClock.dateKey(System.currentTimeMillis())
  val tomorrow get() = WallClock.dateKey(System.currentTimeMillis() + 86_400_000)

  /**
   * Pairs names with minutes from midnight in order, e.g. 700 is 11:40; zip stops at the shorter
   * list, so fewer minutes give fewer prayers.
   */
  private fun rows(vararg minutes: Int) =
    listOf("Fajr", "Dhuhr", "Asr", "Maghrib", "Isha").zip(minutes.toList()).map { (k, m) -> Row(k, k, minutes = m) }

  /** Fajr 05:00, Dhuhr 11:40, Asr 15:00 (next, at noon), Maghrib 18:20, Isha 19:50. */
  fun payload() = WidgetContract.Payload(
    schemaVersion = 2, locationName = "Sarajevo",
    days = listOf(
      WidgetContract.Day(today, label = "Today", prayers = rows(300, 700, 900, 1100, 1190), sunrise = Row("Sunrise", "Sunrise", minutes = 380)),
      WidgetContract.Day(tomorrow, label = "Tomorrow", prayers = rows(301, 700, 899, 1099, 1189)),
    ),
    today = WidgetContract.Today(today, 1, 5, 2, rows(300, 700, 900, 1100, 1190).mapIndexed { i, r ->
      WidgetContract.TodayPrayer(r.key, r.name, r.minutes, if (i == 0) WidgetContract.PrayerStatus.ON_TIME else null, due = i == 1)
    }),
    practice = WidgetContract.Practice(streak = 12, bestStreak = 40, loggedToday = 1, owed = 2,
      days = listOf(WidgetContract.PracticeDay(today, kw = 5, l = 5))),
    reading = WidgetContract.Reading(surah = 18, surahName = "Al-Kahf", ayah = 10, page = 294, juz = 15, pagesRead = 294, started = true),
    hijri = WidgetContract.Hijri(today, 24, 6, 1448, "Jumada al-Akhirah", nextMonthName = "Rajab", nextMonthInDays = 6),
    tasbih = WidgetContract.Tasbih(label = "SubhanAllah", count = 21, target = 33, total = 3, todayTotal = 120, todayRounds = 3),
  )

  /** A WorkManager that keeps the work it is given without running it, so that tests can read it. */
  fun quietWorkManager() {
    // An executor that drops every task it is handed, so queued work is recorded but never run.
    val config = Configuration.Builder().setExecutor { }.build()
    // WorkManager's own test set-up (internal to it): an in-memory database and no scheduler of the system.
    val create = Class.forName("androidx.work.impl.WorkManagerImplExtKt")
      .getMethod("createTestWorkManager", Context::class.java, Configuration::class.java, TaskExecutor::class.java)
    // The task executor runs each task at once on the calling thread, so queued work is in the
    // database as soon as enqueue returns.
    WorkManagerImpl.setDelegate(create.invoke(null, app, config, WorkManagerTaskExecutor { it.run() }) as WorkManagerImpl)
  }

  /** The input of the unique work [name]; null when none is queued. */
  fun queuedInput(name: String): Map<String, Any?>? {
    // Blocks until WorkManager answers; only the first of the unique work's entries is read.
    val info = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().firstOrNull() ?: return null
    // Fails if the work has no spec in the database.
    return WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(info.id.toString())!!.input.keyValueMap
  }

  fun store(payload: WidgetContract.Payload?) {
    // A null payload puts a null string, which removes the key, so the widgets find nothing
    // stored; commit writes before returning.
    app.getSharedPreferences("prayer_widget", Context.MODE_PRIVATE).edit().putString("payload_v2", payload?.toJson()?.toString()).commit()
  }

  /** Places a widget of [receiver] on the home screen; its id. */
  fun place(receiver: Class<*>, id: Int = 1): Int {
    val info = AppWidgetProviderInfo().apply { provider = ComponentName(app, receiver) }
    // The provider has to be installed before a widget can be bound to it.
    shadowOf(AppWidgetManager.getInstance(app)).apply { addInstalledProvider(info); addBoundWidget(id, info) }
    return id
  }

  /** The texts that [receiver]'s widget shows at [width] × [height] dp. */
  fun render(receiver: Class<*>, width: Int = 320, height: Int = 120): List<String> = texts(view(receiver, width, height))

  /** [receiver]'s widget at [width] × [height] dp, as the launcher's views. */
  fun view(receiver: Class<*>, width: Int, height: Int): View {
    // Fails when the receiver has no widget of its own.
    val widget = WidgetLivePreview.widgetOf(receiver.name)!!
    // Composes with no extra state at the given size, then applies the result to real views.
    val views = runBlocking { WidgetLivePreview.compose(app, widget, DpSize(width.dp, height.dp), emptyMap()) }
    return views.apply(app, FrameLayout(app))
  }

  /**
   * Keeps only texts that are not blank.
   */
  fun texts(v: View): List<String> = textViews(v).map { it.text.toString() }.filter { it.isNotBlank() }

  /**
   * Depth-first, in child order.
   */
  fun textViews(v: View): List<TextView> = when (v) {
    is TextView -> listOf(v)
    is ViewGroup -> (0 until v.childCount).flatMap { textViews(v.getChildAt(it)) }
    else -> emptyList()
  }
}
