package com.dorvatro

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.jstasks.HeadlessJsTaskEventListener
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// Hands a background location fix to the app's JS "LocationMoved" headless task
// and waits until that task finishes (or could not be started).
class LocationMovedWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {

    override fun doWork(): Result {
        // Released when the headless task finishes or when starting it fails.
        val done = CountDownLatch(1)
        // React host and headless task calls are made on the UI thread.
        UiThreadUtil.runOnUiThread { runDoWork(this, done) }
        // The wait is at most 90 000 + 30 000 = 120 000 ms, blocking this worker thread. Whether
        // the latch was released in time is not checked.
        done.await(TASK_MS + 30_000L, TimeUnit.MILLISECONDS)
        // The work reports success even if the task timed out or did not start.
        return Result.success()
    }

    private companion object {
        private fun runDoWork(worker: LocationMovedWorker, done: CountDownLatch) {
            try {
                val context = worker.applicationContext
                // If the application is not a ReactApplication, the cast throws and the catch
                // below releases the latch.
                val host = (context as ReactApplication).reactHost
                // With no React host there is nothing to run, so the latch is released at once
                // instead of waiting out the timeout.
                if (host == null) {
                    done.countDown()
                    return
                }

                val data = worker.inputData
                val args = Arguments.createMap()
                // Missing input keys default to 0 or false. The millisecond timestamp becomes a
                // double, which stays exact up to 2^53.
                args.putDouble("latitude", data.getDouble("latitude", 0.0))
                args.putDouble("longitude", data.getDouble("longitude", 0.0))
                args.putDouble("timestamp", data.getLong("timestamp", 0).toDouble())
                args.putBoolean("again", data.getBoolean("again", false))

                // The fourth argument allows the task to run while the app is in the foreground.
                val task = HeadlessJsTaskConfig("LocationMoved", args, TASK_MS, true)

                fun start(reactContext: ReactContext) {
                    val tasks = HeadlessJsTaskContext.getInstance(reactContext)

                    // A val cannot see itself, but the listener needs it.
                    var taskId = -1
                    tasks.addTaskEventListener(object : HeadlessJsTaskEventListener {
                        override fun onHeadlessJsTaskStart(id: Int) {}

                        override fun onHeadlessJsTaskFinish(id: Int) {
                            // Finish events of other headless tasks also reach this listener.
                            if (id != taskId) return
                            // The listener removes itself so it does not outlive this run.
                            tasks.removeTaskEventListener(this)
                            done.countDown()
                        }
                    })

                    // The listener is registered before startTask, so a finish event cannot be
                    // missed.
                    taskId = tasks.startTask(task)
                }

                // With no React instance yet, wait for one to come up and start the
                // task from there.
                val alreadyRunning = host.currentReactContext
                if (alreadyRunning != null) {
                    start(alreadyRunning)
                } else {
                    host.addReactInstanceEventListener(object : ReactInstanceEventListener {
                        override fun onReactContextInitialized(reactContext: ReactContext) {
                            // Only the first initialisation is of interest.
                            host.removeReactInstanceEventListener(this)
                            // Start is posted back to the UI thread, since this callback may
                            // arrive on another thread.
                            UiThreadUtil.runOnUiThread { start(reactContext) }
                        }
                    })
                    host.start()
                }
            } catch (e: Throwable) {
                Log.w(BackgroundLocation.TAG, "could not start the app's update", e)
                done.countDown()
            }
        }

        // Timeout of the headless task; the worker waits 30 s longer than this.
        const val TASK_MS = 90_000L
    }
}
