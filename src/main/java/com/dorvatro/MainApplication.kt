package com.dorvatro

import android.app.Application
import androidx.work.Configuration
import com.dorvatro.geolocation.GeolocationPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.load
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.modules.network.OkHttpClientProvider
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

/**
 * The app: React Native's host with the app's packages, plus the native parts that run without
 * JavaScript (crash records, the alert gate, the widgets' night watch). WorkManager is set up on
 * demand from [workManagerConfiguration].
 */
class MainApplication : Application(), ReactApplication, Configuration.Provider {

  /** The packages whose native modules and views React Native makes. */
  val packages: List<ReactPackage>
    get() = listOf(MainReactPackage(), MihrabPackage(), GeolocationPackage())

  // Built on first use only: asking whether React runs must not start it.
  private val host = lazy { getDefaultReactHost(applicationContext, packages) }

  override val reactHost: ReactHost
    get() = host.value

  override val workManagerConfiguration: Configuration
    get() = Configuration.Builder().build()

  /** Whether the React host exists and has a React context; never creates the host. */
  fun reactIsRunning(): Boolean = host.isInitialized() && host.value.currentReactContext != null

  override fun onCreate() {
    super.onCreate()
    // First, so that a crash in the rest of the start is recorded too.
    CrashRecorder.install(this)
    SoLoader.init(this, OpenSourceMergedSoMapping)
    load()
    OkHttpClientProvider.setOkHttpClientFactory {
      OkHttpClientProvider.createClientBuilder(this).cookieJar(NoCookieJar()).build()
    }
    AlertEventGate.install(this)
    WidgetNightWatch.install(this)
    SecureStoreModule.warm(this)
  }
}
