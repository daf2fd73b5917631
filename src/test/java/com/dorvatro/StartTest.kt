/*
 * Checks what creating the application sets up under Robolectric: React is not started, the crash
 * recorder's handler is installed as the default uncaught-exception handler, and the background
 * event gate answers without JavaScript.
 */
package com.dorvatro

import io.invertase.notifee.BackgroundEvents
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun startInstallsTheAppsPartsWithoutStartingReact() {
    // The cast holds because Robolectric builds the app's own MainApplication.
    val app = RuntimeEnvironment.getApplication() as MainApplication
    assertFalse("asking must not start React", app.reactIsRunning())
    // CrashRecorder chains itself before the test runner's handler.
    assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.startsWith(CrashRecorder::class.java.name))
    // The gate answers: a passive event with nothing waiting starts no JavaScript.
    assertFalse(BackgroundEvents.wantsJavaScript(3, null))
  }
}
