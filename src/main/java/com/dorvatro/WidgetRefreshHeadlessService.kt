package com.dorvatro

import android.content.Intent
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

/** Runs the app's JavaScript task "WidgetRefresh", which syncs the widgets' data, when a widget asks. */
class WidgetRefreshHeadlessService : HeadlessJsTaskService() {
    override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig =
        HeadlessJsTaskConfig(TASK, Arguments.createMap(), 60_000L, true)

    companion object {
        const val TASK = "WidgetRefresh"
    }
}
