package com.dorvatro

import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate

/** The app's one screen: React Native's root view, with the native modules' hooks. */
class MainActivity : ReactActivity() {

  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    RotationCoverModule.startedIn(resources.configuration)
    LaunchSnapshotModule.showAtLaunch(this)
  }

  override fun onResume() {
    super.onResume()
    resumed = true
    if (zoneReloadPending) {
      zoneReloadPending = false
      reloadJavaScript(this, "time zone changed")
    }
  }

  override fun onPause() {
    resumed = false
    super.onPause()
  }

  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
      VolumeKeysModule.onKey(keyCode, event) || super.onKeyDown(keyCode, event)

  override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
      VolumeKeysModule.onKey(keyCode, event) || super.onKeyUp(keyCode, event)

  override fun onConfigurationChanged(newConfig: Configuration) {
    RotationCoverModule.onRotate(this, newConfig)
    super.onConfigurationChanged(newConfig)
  }

  companion object {
    /** Whether this screen is in front. */
    @Volatile var resumed = false

    /** A time zone change came while the app was away: reload once it is opened. */
    @Volatile var zoneReloadPending = false
  }
}
