/*
 * Lets tests call the app's native modules without a running React Native. Modules come from the
 * app's own packages, all built against one spied context. begin invokes a method by reflection,
 * making any promise or callbacks it takes, and await runs the main looper until the call settles.
 * Screens a module opens are answered by answer or scan, which pass their result back through the
 * context to the host that activity put in front.
 */
package com.dorvatro

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.lang.reflect.Proxy

/**
 * React Native's side of the app's native modules on the JVM: a React context of the app whose
 * events are recorded, modules made through MainApplication's packages as React Native makes
 * them, and calls that wait for their promise.
 */
class TestBridge {
  val app = RuntimeEnvironment.getApplication() as MainApplication
  val events = mutableListOf<Pair<String, Any?>>()
  /**
   * The spy keeps the real context but records emitted events and always reports an active React
   * instance.
   */
  val context: BridgeReactContext = Mockito.spy(BridgeReactContext(app)).also { ctx ->
    val emitter = RCTDeviceEventEmitter { name, data -> events += name to data }
    Mockito.doReturn(emitter).`when`(ctx).getJSModule(RCTDeviceEventEmitter::class.java)
    Mockito.doReturn(true).`when`(ctx).hasActiveReactInstance()
  }

  /** What a promise or callback was settled with. */
  data class Settled(val resolved: Any?, val rejected: String? = null) {
    val ok get() = rejected == null
  }

  /**
   * BaseReactPackage packages are asked for the one module by name; others make all their modules
   * and the named one is kept.
   */
  fun module(name: String): NativeModule = app.packages.firstNotNullOfOrNull { pkg ->
    if (pkg is BaseReactPackage) pkg.getModule(name, context)
    else pkg.createNativeModules(context).firstOrNull { it.name == name }
  } ?: error("no module $name")

  /** The activity in front, once [activity] made one. */
  var host: Activity? = null

  /** A plain activity in front, as the app's screen would be. */
  fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get().also {
    host = it
    // Resuming it on the context makes it the context's current activity.
    context.onHostResume(it)
  }

  /** A call under way; [await] runs the main looper until it settles. */
  inner class Pending(val method: java.lang.reflect.Method) {
    /**
     * Volatile, as a module may settle from another thread while await polls.
     */
    @Volatile var settled: Settled? = null

    fun await(millis: Long = 10_000): Settled? {
      val until = System.currentTimeMillis() + millis
      // Each round runs the main looper's queue, then sleeps 10 ms; after the default 10 s it
      // returns null.
      while (settled == null && System.currentTimeMillis() < until) {
        shadowOf(Looper.getMainLooper()).idle()
        if (settled == null) Thread.sleep(10)
      }
      shadowOf(Looper.getMainLooper()).idle()
      return settled
    }
  }

  /** Calls [method] of [module] with [args]; a promise or callbacks it takes come last and are made here. */
  fun begin(module: NativeModule, method: String, vararg args: Any?): Pending {
    // Overloads are told apart only by parameter count; the first fit in reflection order wins.
    val m = module.javaClass.methods.firstOrNull { it.name == method && it.parameterCount >= args.size } ?: error("no $method on ${module.name}")
    val pending = Pending(m)
    val params = m.parameterTypes.mapIndexed { i, type ->
      when {
        type == Promise::class.java -> promise { pending.settled = it }
        // The first callback past the given arguments settles as success, any later one as a
        // rejection: for (String, Callback, Callback) with one argument, index 1 succeeds and
        // index 2 rejects.
        type == Callback::class.java && i >= args.size -> Callback { values ->
          pending.settled = if (i == args.size) Settled(values.firstOrNull()) else Settled(null, values.firstOrNull().toString())
        }
        else -> coerce(args.getOrNull(i), type)
      }
    }
    val returned = m.invoke(module, *params.toTypedArray())
    // A call returning a value, or taking no promise or callback, settles at once with its return.
    if (m.returnType != Void.TYPE || m.parameterTypes.none { it == Promise::class.java || it == Callback::class.java }) {
      pending.settled = Settled(returned)
    }
    return pending
  }

  /** [begin] and [Pending.await]: what the call settled with, null when nothing did. */
  fun call(module: NativeModule, method: String, vararg args: Any?): Settled? = begin(module, method, *args).await()

  /** Answers the screen the host opened for a result as the system would: OK with [data], or cancelled when null. */
  fun answer(data: Intent?) {
    val opened = shadowOf(host ?: error("no host activity")).nextStartedActivityForResult ?: error("nothing was opened")
    // The opened request code is handed back; null data means RESULT_CANCELED.
    context.onActivityResult(host, opened.requestCode, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** Runs the scanning screen the host opened, shows its camera a frame holding [text] as a QR code, and hands its answer back. */
  @Suppress("DEPRECATION")
  fun scan(text: String) {
    val opened = shadowOf(host ?: error("no host activity")).nextStartedActivityForResult ?: error("nothing was opened")
    // Granted before setup, so the screen can open its camera as it starts.
    shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
    val scanner = Robolectric.buildActivity(ScanQrActivity::class.java, opened.intent).setup().get()
    val camera = ReflectionHelpers.getField<android.hardware.Camera>(scanner, "camera") ?: error("no camera opened")
    val size = camera.parameters.previewSize
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height)
    // NV21: a luminance byte per pixel, then the colour planes.
    val frame = ByteArray(size.width * size.height * 3 / 2) { 0x80.toByte() }
    for (y in 0 until size.height) for (x in 0 until size.width) frame[y * size.width + x] = if (matrix[x, y]) 0 else 0xFF.toByte()
    shadowOf(camera).invokePreviewCallback(frame)
    val result = shadowOf(scanner)
    context.onActivityResult(host, opened.requestCode, result.resultCode, result.resultIntent)
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** A promise that hands [settle] what it was resolved with, or its rejection as "code: message". */
  fun promise(settle: (Settled) -> Unit): Promise =
    Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, m, a ->
      val args = a ?: emptyArray()
      // Any call but resolve is taken as a rejection: reject("E_X", "bad") settles as "E_X: bad",
      // and a throwable gives its message.
      if (m.name == "resolve") settle(Settled(args[0]))
      else settle(Settled(null, args.map { if (it is Throwable) it.message else it }.filterIsInstance<String>().joinToString(": ")))
      null
    } as Promise

  /**
   * Numbers are converted to the parameter's numeric type, so 16 for a double parameter arrives as
   * 16.0; other values pass unchanged.
   */
  private fun coerce(value: Any?, type: Class<*>): Any? = when {
    value is Number && (type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType) -> value.toDouble()
    value is Number && (type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType) -> value.toInt()
    value is Number && (type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType) -> value.toLong()
    else -> value
  }
}
