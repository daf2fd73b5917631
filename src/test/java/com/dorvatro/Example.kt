/*
 * Plays the part of the JavaScript side, the launcher and the system: run reads a JSON steps file,
 * fills in its date and time placeholders, and hands each step to step, which acts on the first
 * key it knows. Step values are turned into React Native maps, arrays and strings by value and
 * fill, and results named by "as" land in vars so that later steps can use them as "$name". A
 * module call that has not settled within its wait is kept in pending and reported after a later
 * step by settledLater. Events from the bridge are printed and cleared after calls and sensor
 * steps. After most actions that post work, the main looper is idled so that it runs before the
 * next step.
 */
package com.dorvatro

import android.app.Activity
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import com.dorvatro.contract.WallClock
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Runs the app's parts by hand, doing the part of the JavaScript, the launcher and the system:
 * the steps of the JSON file named by -Dsteps (see the README and examples/), under Robolectric
 * with MainApplication started. Left out of the test run; run with -Dtest=Example.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pictures
class Example {
  /**
   * One bridge for the whole run: every module call, event, picker answer and scan goes through
   * it, and app is its application.
   */
  private val bridge = TestBridge()
  private val app = bridge.app
  /** Results kept by "as", and the placed widget's id as "widget": "$name" stands for them. */
  private val vars = HashMap<String, Any?>()
  /**
   * Calls that were still unsettled when their wait ran out, each with its "Module.method" label;
   * settledLater prints them and drops them once they settle.
   */
  private val pending = mutableListOf<Pair<String, TestBridge.Pending>>()
  /** Where the steps file is: its paths are read from there. */
  private var dir = File(".")

  /** "$today", "$tomorrow" and "$yesterday" become those dates' keys, "$now" the time in ms ("$now+60000" a minute on). */
  private fun fill(text: String): String {
    // One reading of the clock serves every placeholder in the text, so all of them agree; at now
    // = 1_700_000_000_000, "$now+60000" becomes 1700000060000 and "$now-5000" becomes
    // 1699999995000.
    val now = System.currentTimeMillis()
    // The other days are this instant plus or minus 86_400_000 ms, keyed by WallClock.dateKey.
    return text.replace("\$today", WallClock.dateKey(now)).replace("\$tomorrow", WallClock.dateKey(now + 86_400_000))
      .replace("\$yesterday", WallClock.dateKey(now - 86_400_000))
      .replace(Regex("\\\$now([+-]\\d+)?")) { (now + (it.groupValues[1].toLongOrNull() ?: 0)).toString() }
  }

  /**
   * Relative paths resolve against the steps file's folder, set in run; absolute ones are used as
   * they are.
   */
  private fun input(path: String) = File(path).let { if (it.isAbsolute) it else File(dir, path) }

  /** A file's bytes; "classpath:" names one on the class path (Robolectric's fonts, say). */
  private fun bytes(path: String): ByteArray =
    if (path.startsWith("classpath:")) javaClass.classLoader!!.getResourceAsStream(path.removePrefix("classpath:"))!!.readBytes()
    else input(path).readBytes()

  /**
   * Runs before run and so before any step: queued work is held from the start, and the sensor
   * exists before anything asks for it.
   */
  init {
    // Queued work is kept and shown, not run: the system would run it later.
    Fixtures.quietWorkManager()
    // The device has a rotation sensor, which the compass reads.
    val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    // The "sensor" step looks this sensor up with getDefaultSensor and fails on null, so it has to
    // be added here.
    shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
  }

  @Test
  fun run() {
    // A missing or empty -Dsteps ends the run with this message before anything is read.
    val file = File(System.getProperty("steps")?.takeIf { it.isNotEmpty() } ?: error("name the steps: -Dsteps=FILE"))
    // dir is set before the text is read so that every relative path in the steps (from, $text,
    // $base64, picked) resolves beside the file.
    dir = file.absoluteFile.parentFile
    // fill works on the raw text before parsing, so a placeholder can sit unquoted where a number
    // belongs: "time": $now parses as a number.
    val steps = JSONObject(fill(file.readText())).getJSONArray("steps")
    for (i in 0 until steps.length()) {
      val step = steps.getJSONObject(i)
      println("\n» $step")
      // A step that throws ends the whole run; the steps after it are not played.
      step(step)
      // Reports calls from earlier steps whose answer came during this one.
      settledLater()
    }
  }

  private fun step(s: JSONObject) {
    // The first key in this order wins, so a step with both "call" and "render" only makes the
    // call; a step with no known key fails.
    when {
      // commit writes synchronously, so the values are stored before the next step reads them.
      s.has("prefs") -> app.getSharedPreferences(s.getString("prefs"), Context.MODE_PRIVATE).edit().apply {
        val values = s.getJSONObject("values")
        // Objects and arrays are stored as their JSON text, except {"$text": path}, which becomes
        // the file's text; {"$base64": …} is stored as JSON text too, since only $text is
        // excluded. Then true goes to putBoolean, 3 to putInt, 1.5 to putFloat and anything else
        // to putString.
        for (key in values.keys()) when (val v = values.get(key).let { if (it is JSONObject && !it.has("\$text") || it is JSONArray) it.toString() else value(it) }) {
          is Boolean -> putBoolean(key, v)
          is Int -> putInt(key, v)
          is Number -> putFloat(key, v.toFloat())
          else -> putString(key, v.toString())
        }
      }.commit()
      // Paths are under the app's data folder; missing parent folders are made first.
      s.has("file") -> File(app.dataDir, s.getString("file")).apply {
        parentFile?.mkdirs()
        // "from" copies a file found beside the steps, replacing any earlier one; otherwise "text"
        // is written.
        if (s.has("from")) input(s.getString("from")).copyTo(this, overwrite = true) else writeText(s.getString("text"))
        println("  wrote $path")
      }
      // Every name in the array is granted at once.
      s.has("grant") -> shadowOf(app).grantPermissions(*strings(s.getJSONArray("grant")))
      // Makes the package manager list a package of that name as installed, with no other details.
      s.has("install") -> shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = s.getString("install") })
      // Prints the class of the activity the bridge returns.
      s.has("host") -> println("  ${bridge.activity().javaClass.simpleName} in front")
      s.has("call") -> call(s)
      s.has("render") -> render(s)
      s.has("send") -> send(s)
      s.has("work") -> work(s)
      s.has("start") -> start(s)
      s.has("placeWidget") -> placeWidget(s.getString("placeWidget"))
      // The provider defaults to GPS and is enabled before the fix is simulated; the fix carries
      // the current time and 10 m accuracy.
      s.has("location") -> s.getJSONObject("location").let { l ->
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val provider = l.optString("provider", LocationManager.GPS_PROVIDER)
        shadowOf(lm).setProviderEnabled(provider, true)
        shadowOf(lm).simulateLocation(Location(provider).apply {
          latitude = l.getDouble("latitude"); longitude = l.getDouble("longitude")
          time = System.currentTimeMillis(); accuracy = 10f
        })
        // Delivers the fix to listeners that run on the main looper.
        idle()
      }
      s.has("sensor") -> {
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The JSON array becomes the event's values in order, e.g. [0, 0, 0.7071, 0.7071].
        val values = s.getJSONArray("sensor").let { a -> FloatArray(a.length()) { a.getDouble(it).toFloat() } }
        // Only listeners registered on the rotation vector sensor added in init receive the event.
        shadowOf(sm).sendSensorEventToListeners(
          SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)!!).setValues(values).build(),
        )
        printEvents()
      }
      // Answers the call that waits for a pick: JSON null answers with no intent, {"file": name}
      // with a file under the data folder, and any other text with the uri that uri makes of it.
      s.has("picked") -> bridge.answer(
        when (val picked = s.get("picked")) {
          JSONObject.NULL -> null
          is JSONObject -> Intent().setData(Uri.fromFile(File(app.dataDir, picked.getString("file"))))
          else -> Intent().setData(uri(picked.toString()))
        },
      )
      // Hands the text to the bridge as a scan result.
      s.has("scan") -> bridge.scan(s.getString("scan"))
      s.has("show") -> show(s.getString("show"))
      s.has("tap") -> tap(s)
      s.has("crash") -> crash(s.getString("crash"))
      else -> error("unknown step $s")
    }
  }

  /** A file path becomes its file:// uri; other text is a uri already. */
  private fun uri(text: String): Uri = if (':' in text) Uri.parse(text) else Uri.fromFile(input(text))

  /**
   * Array(size) { … } fills the strings in the JSON array's order; a non-string entry makes
   * getString throw.
   */
  private fun strings(a: JSONArray) = Array(a.length()) { a.getString(it) }

  /**
   * JSON to what a module is handed: maps and arrays as React Native's, {"$base64": path} as a
   * file's bytes, {"$text": path} as its text, "$name" as a kept result, "$data/..." as a path in
   * the app's storage.
   */
  private fun value(v: Any?): Any? = when {
    // JSON null has to be checked first, since JSONObject.NULL is an object of its own.
    v == JSONObject.NULL -> null
    // NO_WRAP keeps the encoded bytes on one line with no line breaks.
    v is JSONObject && v.has("\$base64") -> Base64.encodeToString(bytes(v.getString("\$base64")), Base64.NO_WRAP)
    // The text file's contents are filled as well, so a file can use $today or $now.
    v is JSONObject && v.has("\$text") -> fill(input(v.getString("\$text")).readText())
    v is JSONObject -> JavaOnlyMap().also { m -> for (k in v.keys()) m.putDynamic(k, value(v.get(k))) }
    v is JSONArray -> JavaOnlyArray().also { a -> for (i in 0 until v.length()) a.pushDynamic(value(v.get(i))) }
    // Only a name already in vars is replaced; "$widget" after one placeWidget gives 1, while an
    // unknown "$x" falls through and stays the literal text.
    v is String && v.startsWith("\$") && v.substring(1) in vars -> vars[v.substring(1)]
    // "$data/books/a.pdf" becomes the absolute path of books/a.pdf under the app's data folder.
    v is String && v.startsWith("\$data/") -> File(app.dataDir, v.removePrefix("\$data/")).path
    else -> v
  }

  /**
   * Every number is put as a double, so 3 and 3.0 reach the module alike; anything not listed goes
   * in as its text.
   */
  private fun JavaOnlyMap.putDynamic(k: String, v: Any?) = when (v) {
    null -> putNull(k)
    is Boolean -> putBoolean(k, v)
    is Number -> putDouble(k, v.toDouble())
    is String -> putString(k, v)
    is JavaOnlyMap -> putMap(k, v)
    is JavaOnlyArray -> putArray(k, v)
    else -> putString(k, v.toString())
  }

  /**
   * Follows the same rules as putDynamic, for array entries.
   */
  private fun JavaOnlyArray.pushDynamic(v: Any?) = when (v) {
    null -> pushNull()
    is Boolean -> pushBoolean(v)
    is Number -> pushDouble(v.toDouble())
    is String -> pushString(v)
    is JavaOnlyMap -> pushMap(v)
    is JavaOnlyArray -> pushArray(v)
    else -> pushString(v.toString())
  }

  /** Calls a module's method; one that waits for the user (a picker) settles in a later step. */
  private fun call(s: JSONObject) {
    // Splits at the first dot only; a "call" value with no dot fails here, since the split yields
    // a single part.
    val (name, method) = s.getString("call").split('.', limit = 2)
    // A missing "args" means a call with no arguments; each argument goes through value.
    val args = s.optJSONArray("args")?.let { a -> (0 until a.length()).map { value(a.get(it)) } } ?: emptyList()
    val call = bridge.begin(bridge.module(name), method, *args.toTypedArray())
    // Waits up to "waitMs", 5000 ms by default; null means the call has not settled in that time.
    if (call.await(s.optLong("waitMs", 5_000)) == null) println("  (waiting)") else print("  ", call)
    // Kept under the text of "call" so that settledLater can name it when the answer comes.
    if (call.settled == null) pending += s.getString("call") to call
    // An unsettled or rejected call stores null under the "as" name.
    s.optString("as").takeIf { it.isNotEmpty() }?.let { vars[it] = call.settled?.resolved }
    printEvents()
  }

  private fun print(prefix: String, call: TestBridge.Pending) {
    // Only called for settled calls: from call after await returned a result, and from
    // settledLater after its filter.
    val settled = call.settled!!
    println(if (settled.ok) "$prefix→ ${settled.resolved}" else "$prefix✗ ${settled.rejected}")
  }

  /** Calls that settled since, as their answer came. */
  private fun settledLater() {
    // The filter takes a copy, so printing and the removal below see the same set of settled
    // calls.
    for ((name, call) in pending.filter { it.second.settled != null }) print("  $name ", call)
    pending.removeAll { it.second.settled != null }
  }

  private fun printEvents() {
    for ((name, data) in bridge.events) println("  event $name $data")
    // Cleared after printing so that each event is printed once.
    bridge.events.clear()
  }

  private fun render(s: JSONObject) {
    // A name with no dot is taken to be in com.dorvatro.
    val cls = s.getString("render").let { if ('.' in it) it else "com.dorvatro.$it" }
    val widget = WidgetLivePreview.widgetOf(cls) ?: error("no widget $cls")
    // The size defaults to 300 × 120 dp.
    val size = DpSize(s.optInt("width", 300).dp, s.optInt("height", 120).dp)
    val views = runBlocking { WidgetLivePreview.compose(app, widget, size, emptyMap()) }
    // Lists the non-blank texts the widget shows, in tree order.
    println("  shows: " + texts(views.apply(app, FrameLayout(app))))
    val density = app.resources.displayMetrics.density
    // The bitmap is (width + 28) dp wide in pixels: 300 dp at density 2.0 gives 656 px.
    s.optString("png").takeIf { it.isNotEmpty() }?.let { png(WidgetLivePreview.bitmap(app, views, size, ((size.width.value + 28) * density).toInt()), it) }
  }

  /**
   * Walks the tree depth-first; blank texts are dropped, and views that are neither text nor
   * groups add nothing.
   */
  private fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
  }

  private fun png(bitmap: Bitmap, path: String) {
    // The path is taken as given, relative to the working folder and not to the steps file;
    // quality 100 has no effect on lossless PNG.
    File(path).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("  saved $path (${bitmap.width}×${bitmap.height})")
  }

  /**
   * The action is set only when one is given; extras are typed by what value returns, and maps,
   * arrays and null go in as strings.
   */
  private fun intentOf(s: JSONObject, cls: Class<*>) = Intent(app, cls).apply {
    s.optString("action").takeIf { it.isNotEmpty() }?.let { action = it }
    s.optJSONObject("extras")?.let { e ->
      for (k in e.keys()) when (val v = value(e.get(k))) {
        is Boolean -> putExtra(k, v)
        is Int -> putExtra(k, v)
        is Long -> putExtra(k, v)
        is Number -> putExtra(k, v.toDouble())
        else -> putExtra(k, v?.toString())
      }
    }
    // A "location" object becomes the extra a location update carries, with the current time.
    s.optJSONObject("location")?.let { l ->
      putExtra(LocationManager.KEY_LOCATION_CHANGED, Location(LocationManager.PASSIVE_PROVIDER).apply {
        latitude = l.getDouble("latitude"); longitude = l.getDouble("longitude"); time = System.currentTimeMillis()
      })
    }
  }

  /**
   * Short names are looked up in com.dorvatro, like render's.
   */
  private fun cls(name: String): Class<*> = Class.forName(if ('.' in name) name else "com.dorvatro.$name")

  /** An intent to a receiver, handed to it as the system would, or to a service, which is started. */
  private fun send(s: JSONObject) {
    val cls = cls(s.getString("send"))
    val intent = intentOf(s, cls)
    // A receiver is built with its no-argument constructor and gets onReceive directly on this
    // thread; any other class is treated as a service.
    if (BroadcastReceiver::class.java.isAssignableFrom(cls)) {
      (cls.getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, intent)
    } else {
      // The service is created and then started with flags 0 and start id 1.
      @Suppress("UNCHECKED_CAST")
      Robolectric.buildService(cls as Class<android.app.Service>, intent).create().startCommand(0, 1)
    }
    // Runs what the receiver or service posted to the main looper before the next step.
    idle()
    println("  handed to ${cls.simpleName}")
  }

  /** Runs a worker off the main thread, as WorkManager does, with its input data. */
  private fun work(s: JSONObject) {
    // Each input key goes into Data as the type org.json parsed it as.
    val input = Data.Builder().apply { s.optJSONObject("input")?.let { i -> for (k in i.keys()) put(k, i.get(k)) } }.build()
    // The mock answers only inputData; every other getter returns Mockito's default.
    val params = Mockito.mock(WorkerParameters::class.java)
    Mockito.doReturn(input).`when`(params).inputData
    // The worker needs a (Context, WorkerParameters) constructor and has to be a Worker.
    val worker = cls(s.getString("work")).getConstructor(Context::class.java, WorkerParameters::class.java)
      .newInstance(app, params) as androidx.work.Worker
    var result: ListenableWorker.Result? = null
    // doWork runs on its own thread while this thread idles the main looper every 20 ms, so a
    // worker that waits on something posted to the main thread can finish; if doWork throws,
    // result stays null.
    val thread = Thread { result = worker.doWork() }.apply { start() }
    while (thread.isAlive) { idle(); thread.join(20) }
    println("  ${worker.javaClass.simpleName}: $result")
  }

  /** Starts an activity, saves what it shows, then taps the views named in "clicks". */
  private fun start(s: JSONObject) {
    val cls = cls(s.getString("start"))
    @Suppress("UNCHECKED_CAST")
    val controller = Robolectric.buildActivity(cls as Class<Activity>, intentOf(s, cls)).setup()
    val activity = controller.get()
    // Runs what the activity posted while starting, so the picture and the clicks see its first
    // content.
    idle()
    val root = activity.window.decorView
    s.optString("png").takeIf { it.isNotEmpty() }?.let { path ->
      val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
      root.draw(Canvas(bitmap))
      png(bitmap, path)
    }
    s.optJSONArray("clicks")?.let { clicks ->
      for (id in strings(clicks)) {
        // Ids are resource names, such as "save"; a name with no view in the activity fails the
        // step.
        activity.requireViewById<View>(activity.resources.getIdentifier(id, "id", activity.packageName)).performClick()
        // Each click's posted work runs before the next click.
        idle()
      }
    }
    // A finishing activity prints the result it set; otherwise it is still open.
    println("  ${cls.simpleName}: ${if (activity.isFinishing) "finished with result ${shadowOf(activity).resultCode}" else "open"}")
  }

  /** Places a widget of the receiver on the home screen; "$widget" then stands for its id. */
  private fun placeWidget(name: String) {
    // The provider is the named receiver in this app.
    val info = AppWidgetProviderInfo().apply { provider = ComponentName(app, cls(name)) }
    val manager = shadowOf(AppWidgetManager.getInstance(app))
    manager.addInstalledProvider(info)
    // Ids count up from 1: the first widget placed is 1, the second 2, since vars holds the last
    // one.
    val id = (vars["widget"] as? Int ?: 0) + 1
    manager.addBoundWidget(id, info)
    vars["widget"] = id
    println("  widget $id of $name")
  }

  /** Taps what a widget shows under the label, as a finger on the home screen would. */
  private fun tap(s: JSONObject) {
    // The class name goes through cls, so short names work as they do for render.
    val widget = WidgetLivePreview.widgetOf(cls(s.getString("tap")).name) ?: error("no widget")
    // The default 370 × 120 dp differs from render's 300 × 120, so the same widget can lay out
    // otherwise.
    val size = DpSize(s.optInt("width", 370).dp, s.optInt("height", 120).dp)
    val shown = runBlocking { WidgetLivePreview.compose(app, widget, size, emptyMap()) }.apply(app, FrameLayout(app))
    // Depth-first search for the first text view whose text equals the label exactly.
    fun find(v: View): View? = if (v is TextView && v.text.toString() == s.getString("label")) v
      else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    var target = find(shown) ?: error("nothing shows ${s.getString("label")}")
    // Climbs from the text to the nearest parent that takes a click; reaching the top without one
    // fails the step.
    while (!target.hasOnClickListeners()) target = target.parent as? View ?: error("${s.getString("label")} takes no tap")
    target.performClick()
    // Fifty rounds of idling with 20 ms pauses, about a second, give work the tap started on other
    // threads time to post back and run.
    for (i in 0 until 50) { idle(); Thread.sleep(20) }
    println("  tapped ${s.getString("label")}")
  }

  /** An uncaught exception on a thread of the app, with a handler of the system's behind CrashRecorder's. */
  private fun crash(message: String) {
    // Set before CrashRecorder installs, so this handler is the one CrashRecorder finds already in
    // place.
    Thread.setDefaultUncaughtExceptionHandler { _, e -> println("  the system's handler got: $e") }
    CrashRecorder.install(app)
    // join waits for the thread to die, so whatever the handlers print appears within this step.
    Thread { throw IllegalStateException(message) }.apply { start(); join() }
  }

  private fun show(what: String) {
    val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    when {
      // Each notification is shown by its title, or its text when it has none, followed by the
      // texts of its big or normal views.
      what == "notifications" -> for (n in shadowOf(nm).allNotifications) {
        val views = n.bigContentView ?: n.contentView
        val words = n.extras.getCharSequence("android.title") ?: n.extras.getCharSequence("android.text")
        println("  notification: $words " + (views?.let { texts(it.apply(app, FrameLayout(app))) } ?: ""))
      }
      // Each broadcast is named by its package, or its component's class when no package is set,
      // with its extras as a map.
      what == "broadcasts" -> for (i in shadowOf(app).broadcastIntents) println("  broadcast ${i.action} to ${i.`package` ?: i.component?.className} ${i.extras?.keySet()?.associateWith { i.extras?.get(it) }}")
      what == "channels" -> for (c in nm.notificationChannels) println("  channel ${c.id} \"${c.name}\" sound ${c.sound}")
      what == "ringer" -> println("  ringer ${(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode}, interruption filter ${nm.currentInterruptionFilter}")
      what == "speech" -> println("  spoken: " + ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).lastSpokenText })
      what == "alarms" -> for (a in shadowOf(app.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager).scheduledAlarms) println("  alarm at ${a.triggerAtMs}")
      // "work:NAME" lists the unique work of that name, waiting up to 5 s, with each one's worker
      // class and input read from WorkManager's database.
      what.startsWith("work:") -> for (info in WorkManager.getInstance(app).getWorkInfosForUniqueWork(what.removePrefix("work:")).get(5, TimeUnit.SECONDS)) {
        val spec = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(info.id.toString())
        println("  work ${info.state} ${spec?.workerClassName?.substringAfterLast('.')} input ${spec?.input?.keyValueMap}")
      }
      // "files:DIR" lists every file under that folder in the data folder; JSON files show their
      // first 300 characters.
      what.startsWith("files:") -> File(app.dataDir, what.removePrefix("files:")).walkTopDown().filter { it.isFile }.forEach {
        println("  ${it.path} (${it.length()} bytes)" + if (it.extension == "json") ": " + it.readText().take(300) else "")
      }
      else -> error("nothing to show for $what")
    }
  }

  /**
   * Runs every task now due on the main looper.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
