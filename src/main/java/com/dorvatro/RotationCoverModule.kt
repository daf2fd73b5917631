package com.dorvatro

import android.app.Activity
import android.content.res.Configuration
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import com.dorvatro.specs.NativeMihrabRotationCoverSpec
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UiThreadUtil
import java.lang.ref.WeakReference

/**
 * Covers MainActivity's content while it rotates, so the half-laid-out screen does not show, and
 * uncovers it as the app reports its layout's progress.
 */
class RotationCoverModule(context: ReactApplicationContext) : NativeMihrabRotationCoverSpec(context) {

    override fun getTypedExportedConstants(): Map<String, Any> = mapOf("enabled" to true)

    /** The next rotation covers the screen until [lift] reports [threshold] (0..1) or more. */
    override fun arm(threshold: Double) {
        Companion.threshold = threshold.coerceIn(0.0, 1.0)
        armed = true
    }

    /** Fades the cover by [progress]; from the threshold on, it is gone. */
    override fun lift(progress: Double) {
        UiThreadUtil.runOnUiThread {
            val view = cover.get() ?: return@runOnUiThread
            if (progress >= threshold) remove() else view.alpha = (1 - progress / threshold).toFloat().coerceIn(0f, 1f)
        }
    }

    override fun disarm() {
        armed = false
        UiThreadUtil.runOnUiThread { remove() }
    }

    companion object {
        @Volatile private var armed = false
        @Volatile private var threshold = 1.0
        private var orientation = Configuration.ORIENTATION_UNDEFINED
        private var cover = WeakReference<View>(null)

        private fun remove() {
            cover.get()?.let { (it.parent as? ViewGroup)?.removeView(it) }
            cover = WeakReference(null)
        }

        /** Whether a cover shows now. */
        fun covering(): Boolean = cover.get()?.parent != null

        /** MainActivity's orientation when it is created, so that its first turn is seen as one. */
        fun startedIn(config: Configuration) {
            orientation = config.orientation
        }

        /** MainActivity's configuration change: an armed module covers the screen when the orientation turned. */
        fun onRotate(activity: Activity, config: Configuration) {
            val turned = orientation != Configuration.ORIENTATION_UNDEFINED && config.orientation != orientation
            orientation = config.orientation
            if (!armed || !turned || covering()) return
            val background = TypedValue()
            activity.theme.resolveAttribute(android.R.attr.windowBackground, background, true)
            val view = View(activity).apply {
                if (background.type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT) setBackgroundColor(background.data)
                else setBackgroundResource(background.resourceId)
            }
            (activity.window.decorView as ViewGroup).addView(
                view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
            )
            cover = WeakReference(view)
        }
    }
}
