package com.dorvatro

import android.app.Activity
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
import java.lang.reflect.Proxy

/**
 * React Native's side of the app's native modules on the JVM: a React context of the app whose
 * events are recorded, modules made through MainApplication's packages as React Native makes
 * them, and calls that wait for their promise.
 */
class TestBridge {
  val app = RuntimeEnvironment.getApplication() as MainApplication
  val events = mutableListOf<Pair<String, Any?>>()
  val context: BridgeReactContext = Mockito.spy(BridgeReactContext(app)).also { ctx ->
    val emitter = RCTDeviceEventEmitter { name, data -> events += name to data }
    Mockito.doReturn(emitter).`when`(ctx).getJSModule(RCTDeviceEventEmitter::class.java)
    Mockito.doReturn(true).`when`(ctx).hasActiveReactInstance()
  }

  /** What a promise or callback was settled with. */
  data class Settled(val resolved: Any?, val rejected: String? = null) {
    val ok get() = rejected == null
  }

  fun module(name: String): NativeModule = app.packages.firstNotNullOfOrNull { pkg ->
    if (pkg is BaseReactPackage) pkg.getModule(name, context)
    else pkg.createNativeModules(context).firstOrNull { it.name == name }
  } ?: error("no module $name")

  /** A plain activity in front, as the app's screen would be. */
  fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get().also { context.onHostResume(it) }

  /**
   * Calls [method] of [module] with [args]; a promise or callbacks it takes come last and are
   * made here. Waits (running the main looper) until one settles; null when none did.
   */
  fun call(module: NativeModule, method: String, vararg args: Any?): Settled? {
    val candidates = module.javaClass.methods.filter { it.name == method }
    val m = candidates.firstOrNull { it.parameterCount >= args.size } ?: error("no $method on ${module.name}")
    var settled: Settled? = null
    val params = m.parameterTypes.mapIndexed { i, type ->
      when {
        type == Promise::class.java -> promise { settled = it }
        type == Callback::class.java && i >= args.size -> Callback { values -> settled = if (i == args.size) Settled(values.firstOrNull()) else Settled(null, values.firstOrNull().toString()) }
        else -> coerce(args.getOrNull(i), type)
      }
    }
    val returned = m.invoke(module, *params.toTypedArray())
    if (m.returnType != Void.TYPE) return Settled(returned)
    val takes = m.parameterTypes.any { it == Promise::class.java || it == Callback::class.java }
    val until = System.currentTimeMillis() + 10_000
    while (takes && settled == null && System.currentTimeMillis() < until) {
      shadowOf(Looper.getMainLooper()).idle()
      if (settled == null) Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
    return settled
  }

  /** A promise that hands [settle] what it was resolved with, or its rejection as "code: message". */
  fun promise(settle: (Settled) -> Unit): Promise =
    Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, m, a ->
      val args = a ?: emptyArray()
      if (m.name == "resolve") settle(Settled(args[0]))
      else settle(Settled(null, args.map { if (it is Throwable) it.message else it }.filterIsInstance<String>().joinToString(": ")))
      null
    } as Promise

  private fun coerce(value: Any?, type: Class<*>): Any? = when {
    value is Number && (type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType) -> value.toDouble()
    value is Number && (type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType) -> value.toInt()
    value is Number && (type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType) -> value.toLong()
    else -> value
  }
}
