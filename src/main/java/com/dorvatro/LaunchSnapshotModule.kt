package com.dorvatro

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.dorvatro.specs.NativeMihrabLaunchSnapshotSpec
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UiThreadUtil
import java.io.File
import java.lang.ref.WeakReference

/**
 * A picture of the app's screen in its current look, shown over MainActivity at the next launch
 * until the app has drawn itself and fades it out.
 */
class LaunchSnapshotModule(context: ReactApplicationContext) : NativeMihrabLaunchSnapshotSpec(context) {

    /** The look the next launch shows; [full] also clears pictures of other looks. */
    override fun setLookKey(lookKey: String, full: Boolean) {
        val ctx = reactApplicationContext
        prefs(ctx).edit().putString(LOOK, lookKey).apply()
        if (full) dir(ctx).listFiles()?.filter { it.name != fileName(lookKey) }?.forEach { it.delete() }
    }

    /** Draws the current screen, scaled to [width] × [height] px when given, and keeps it for [lookKey]. */
    override fun captureNow(lookKey: String, width: Double, height: Double) {
        val activity = reactApplicationContext.currentActivity ?: return
        UiThreadUtil.runOnUiThread {
            val root = activity.window.decorView
            if (root.width <= 0 || root.height <= 0) return@runOnUiThread
            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(shot))
            val w = width.toInt().takeIf { it > 0 } ?: root.width
            val h = height.toInt().takeIf { it > 0 } ?: root.height
            val scaled = if (w == root.width && h == root.height) shot else Bitmap.createScaledBitmap(shot, w, h, true)
            val dir = dir(activity).apply { mkdirs() }
            File(dir, fileName(lookKey)).outputStream().use { scaled.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    override fun crossfade(durationMs: Double) {
        UiThreadUtil.runOnUiThread {
            val view = shown.get() ?: return@runOnUiThread
            view.animate().alpha(0f).setDuration(durationMs.toLong().coerceAtLeast(0)).withEndAction { remove() }.start()
        }
    }

    override fun hide() {
        UiThreadUtil.runOnUiThread { remove() }
    }

    /** "shown" while the picture covers the screen, else "hidden". */
    override fun getShownState(): String = if (shown.get()?.parent != null) "shown" else "hidden"

    /** Where the app's opening animation stands, kept for the next launch. */
    override fun setHeroState(t: Double, totalMs: Double, attached: Boolean) {
        prefs(reactApplicationContext).edit()
            .putFloat("heroT", t.toFloat()).putFloat("heroTotalMs", totalMs.toFloat()).putBoolean("heroAttached", attached).apply()
    }

    /** Whether the next launch may show the picture at all. */
    override fun setEligible(eligible: Boolean) = prefs(reactApplicationContext).edit().putBoolean(ELIGIBLE, eligible).apply()

    companion object {
        private const val PREFS = "mihrab_launch_snapshot"
        private const val LOOK = "lookKey"
        private const val ELIGIBLE = "eligible"
        private var shown = WeakReference<View>(null)

        private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        private fun dir(context: Context) = File(context.filesDir, "launch")
        private fun fileName(lookKey: String) = lookKey.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".png"

        private fun remove() {
            shown.get()?.let { (it.parent as? ViewGroup)?.removeView(it) }
            shown = WeakReference(null)
        }

        /** MainActivity's launch: covers it with the picture of the stored look, when eligible and kept. */
        fun showAtLaunch(activity: Activity) {
            val p = prefs(activity)
            if (!p.getBoolean(ELIGIBLE, false)) return
            val file = File(dir(activity), fileName(p.getString(LOOK, null) ?: return))
            val picture = BitmapFactory.decodeFile(file.path) ?: return
            val view = ImageView(activity).apply {
                setImageBitmap(picture)
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            (activity.window.decorView as ViewGroup).addView(
                view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
            )
            shown = WeakReference(view)
        }
    }
}
