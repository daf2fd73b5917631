/*
 * Renders the app's home-screen widgets outside the launcher as preview views and bitmaps.
 * widgetOf turns a listed provider class name into its Glance widget. compose builds RemoteViews
 * for it at a snapped size and can swap in preference values. bitmap and show then inflate those
 * views onto a padded, gradient-backed wall that swallows touches. placed and sizeOf find placed
 * widget ids and choose a preview size, falling back to the provider's target cell counts.
 */
package com.dorvatro

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RemoteViews

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.appwidget.AppWidgetId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.compose

import com.dorvatro.cardfit.RungFit

import kotlin.math.max
import kotlin.random.Random
import kotlin.random.nextInt

object WidgetLivePreview {
    val PROVIDERS = listOf(
        TimesWidgetReceiver::class.java.name,
        TimesTallWidgetReceiver::class.java.name,
        NextPrayerWidgetReceiver::class.java.name,
        LogWidgetReceiver::class.java.name,
        LogTallWidgetReceiver::class.java.name,
        StreakWidgetReceiver::class.java.name,
        PrayerWidgetReadingProvider::class.java.name,
        PrayerWidgetTasbihProvider::class.java.name,
        PrayerWidgetHijriProvider::class.java.name,
    )

    /**
     * The first two entries of PROVIDERS, the two times receivers in list order.
     */
    val DEFAULTS = PROVIDERS.take(2)

    /**
     * Fallback heights for sizeOf: ONE_ROW_DP when the target height is under 2 cells, TWO_ROW_DP
     * otherwise.
     */
    private const val ONE_ROW_DP = 96
    private const val TWO_ROW_DP = 208

    /**
     * Only names listed in PROVIDERS are loaded. A missing class, a missing no-arg constructor or
     * an instance that is not a GlanceAppWidgetReceiver all give null.
     */
    fun widgetOf(providerClass: String?): GlanceAppWidget? = try {
        // The membership check limits reflection to the listed receivers, and a null name gives
        // null without loading any class.
        providerClass?.takeIf { it in PROVIDERS }?.let { cls ->
            (Class.forName(cls).getDeclaredConstructor().newInstance() as? GlanceAppWidgetReceiver)?.glanceAppWidget
        }
    } catch (e: Exception) {
        null
    }

    @OptIn(ExperimentalGlanceApi::class)
    suspend fun compose(
        context: Context,
        widget: GlanceAppWidget,
        size: DpSize,
        overrides: Map<String, Any>,
    ): RemoteViews {
        // With an empty map the caller's context is used unchanged, so preference reads go
        // straight to the real file.
        val ctx = if (overrides.isEmpty()) context else Overlay(context, overrides)
        val sized = layoutSize(widget, size)
        // A random id from Int.MIN_VALUE to -2 is drawn on each call.
        val glanceId = AppWidgetId(Random.nextInt(Int.MIN_VALUE..-2))
        // The options bundle is empty, and the snapped size is passed rather than the requested
        // one.
        return widget.compose(ctx, glanceId, Bundle(), sized)
    }

    fun bitmap(
        context: Context,
        views: RemoteViews,
        size: DpSize,
        widthPx: Int,
        tallestDp: Float = size.height.value,
    ): Bitmap {
        val density = context.resources.displayMetrics.density
        // 14 dp of padding, converted to whole pixels; at density 2 this is 28 px per side.
        val pad = (14f * density).toInt()
        val wall = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(pad, pad, pad, pad)
        }
        // The views are placed in the wall before measuring, so layout sees the widget-sized
        // holder.
        show(wall, views, size)
        // Padding is counted on both sides. The height is never below size.height. At density 2
        // with tallestDp 208, this is 28*2 + 416 = 472 px.
        val heightPx = pad * 2 + (max(tallestDp, size.height.value) * density).toInt()
        // EXACTLY specs force the wall to widthPx by heightPx whatever its children ask for.
        wall.measure(
            View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(heightPx, View.MeasureSpec.EXACTLY),
        )
        wall.layout(0, 0, wall.measuredWidth, wall.measuredHeight)
        // coerceAtLeast(1) avoids asking for a bitmap with a zero side, for example when widthPx
        // is 0.
        val bitmap = Bitmap.createBitmap(
            wall.measuredWidth.coerceAtLeast(1), wall.measuredHeight.coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        )
        wall.draw(Canvas(bitmap))
        return bitmap
    }

    fun show(wall: LinearLayout, views: RemoteViews, size: DpSize) {
        val context = wall.context
        paint(wall)
        val density = context.resources.displayMetrics.density
        // The RemoteViews are inflated with the application context, while the Shield and wall
        // keep the caller's context.
        val applied = context.applicationContext
        val holder = Shield(context).apply {
            addView(views.apply(applied, this), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        // Clearing first makes repeated calls replace the previous preview instead of stacking a
        // second one.
        wall.removeAllViews()
        // The holder is sized in pixels from dp, for example 180 x 96 dp at density 2 gives 360 x
        // 192 px, and it is centred across the wall.
        wall.addView(
            holder,
            LinearLayout.LayoutParams(
                (size.width.value * density).toInt(),
                (size.height.value * density).toInt(),
            ).apply { gravity = Gravity.CENTER_HORIZONTAL },
        )
    }

    fun paint(wall: View) {
        // A background set earlier, by this method or by the caller, is kept.
        if (wall.background != null) return
        wall.background = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(0xFFE2B98C.toInt(), 0xFF5F7E9C.toInt(), 0xFF1F2A3A.toInt()),
        ).apply { cornerRadius = 22f * wall.resources.displayMetrics.density }
    }

    /**
     * Both handlers return true, so the frame claims every touch and the inflated views never get
     * events.
     */
    class Shield(context: Context) : FrameLayout(context) {
        override fun onInterceptTouchEvent(event: MotionEvent?) = true
        override fun onTouchEvent(event: MotionEvent?) = true
    }

    class Overlay(
        base: Context,
        private val overrides: Map<String, Any>,
    ) : ContextWrapper(base) {
        /**
         * Contexts derived through a configuration override are wrapped again, so preference reads
         * made from them still see the overrides.
         */
        override fun createConfigurationContext(overrideConfiguration: Configuration): Context =
            Overlay(super.createConfigurationContext(overrideConfiguration), overrides)

        override fun getSharedPreferences(name: String?, mode: Int): SharedPreferences {
            val real = super.getSharedPreferences(name, mode)
            // Only the widgets' preferences file is overlaid. Other preference files are returned
            // as they are.
            return if (name == PrayerWidgetProvider.PREFS) OverlayPrefs(real, overrides) else real
        }
    }

    class OverlayPrefs(
        private val real: SharedPreferences,
        private val over: Map<String, Any>,
    ) : SharedPreferences {
        /**
         * putAll runs after the copy, so on a shared key the override value wins.
         */
        override fun getAll(): Map<String, *> = HashMap(real.all).apply { putAll(over) }
        /**
         * An override is used only when it has the requested type. A value of another type, such
         * as an Int under a string key, falls through to the real file.
         */
        override fun getString(key: String?, defValue: String?) =
            over[key] as? String ?: real.getString(key, defValue)
        override fun getStringSet(key: String?, defValues: MutableSet<String>?) =
            (over[key] as? MutableSet<String>) ?: real.getStringSet(key, defValues)
        override fun getInt(key: String?, defValue: Int) =
            over[key] as? Int ?: real.getInt(key, defValue)
        override fun getLong(key: String?, defValue: Long) =
            over[key] as? Long ?: real.getLong(key, defValue)
        override fun getFloat(key: String?, defValue: Float) =
            over[key] as? Float ?: real.getFloat(key, defValue)
        override fun getBoolean(key: String?, defValue: Boolean) =
            over[key] as? Boolean ?: real.getBoolean(key, defValue)
        /**
         * A key counts as present if either the overrides or the real file hold it.
         */
        override fun contains(key: String?) = key in over || real.contains(key)
        /**
         * Edits go to the real file, but for an overridden key reads through this view keep
         * returning the override.
         */
        override fun edit(): SharedPreferences.Editor = real.edit()
        /**
         * Listeners are attached to the real file, so they fire for real writes and not for
         * override values.
         */
        override fun registerOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener?) =
            real.registerOnSharedPreferenceChangeListener(l)
        override fun unregisterOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener?) =
            real.unregisterOnSharedPreferenceChangeListener(l)
    }

    /** Snaps [size] to the best fitting of the widget's exact sizes, if it declares any. */
    internal fun layoutSize(widget: GlanceAppWidget, size: DpSize): DpSize {
        // Widgets without responsive sizes keep the requested size unchanged.
        val sizeMode = widget.sizeMode as? SizeMode.Responsive ?: return size
        // Each declared size is passed as a width/height pair in dp, and a null result keeps the
        // requested size.
        val best = RungFit.bestFit(
            sizeMode.sizes.map { it.width.value to it.height.value },
            size.width.value,
            size.height.value,
        ) ?: return size
        return DpSize(best.first.dp, best.second.dp)
    }

    /**
     * Gives at most one placed id per provider, in PROVIDERS order. A provider with no placed
     * widget, or whose lookup throws, is left out.
     */
    fun placed(context: Context): List<Pair<String, Int>> =
        AppWidgetManager.getInstance(context).let { manager ->
            PROVIDERS.mapNotNull { cls ->
                try {
                    manager.getAppWidgetIds(ComponentName(context.packageName, cls))
                } catch (e: Exception) {
                    IntArray(0)
                }.firstOrNull()?.let { cls to it }
            }
        }

    /**
     * The placed widget's own size when known; otherwise half of [roomDp] for 1-2 target cells, all of it
     * for more, and one row, or two when the target height is 2 or more cells.
     */
    fun sizeOf(context: Context, appWidgetId: Int?, providerClass: String, roomDp: Int): DpSize {
        val manager = AppWidgetManager.getInstance(context)
        if (appWidgetId != null) {
            val options = try {
                manager.getAppWidgetOptions(appWidgetId)
            } catch (e: Exception) {
                null
            }
            // Missing options or keys read as 0, which skips to the cell-count fallback below.
            val minWidth = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) ?: 0
            val maxHeight = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) ?: 0
            if (minWidth > 0 && maxHeight > 0) {
                // Only the width is capped at roomDp. For example, minWidth 300 with roomDp 250
                // gives 250 dp wide by the full maxHeight.
                return DpSize(minWidth.coerceAtMost(roomDp).dp, maxHeight.dp)
            }
        }
        val info = try {
            manager.installedProviders.firstOrNull { it.provider.className == providerClass }
        } catch (e: Exception) {
            null
        }
        // Before Android 12 (S), or when the provider is not found, 4 columns by 1 row is assumed,
        // giving the full roomDp width and ONE_ROW_DP.
        val cols = if (info != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) info.targetCellWidth else 4
        val rows = if (info != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) info.targetCellHeight else 1
        // With roomDp 320, a target of 1 or 2 cells gives 160 dp. Any other count, including 0,
        // gives the full 320.
        val width = when {
            cols in 1..2 -> roomDp / 2
            else -> roomDp
        }
        val height = if (rows >= 2) TWO_ROW_DP else ONE_ROW_DP
        return DpSize(width.dp, height.dp)
    }
}
