package com.dorvatro.glance

import android.appwidget.AppWidgetManager
import android.content.Context
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.key
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import com.dorvatro.R
import com.dorvatro.WidgetErrorCard

/**
 * Base for the glance widgets; the error layout handed to GlanceAppWidget is the same one the
 * error path below fills in.
 */
internal abstract class MihrabGlanceWidget(
    /** "prayer", "qibla", … — named in the log. */
    private val what: String,
) : GlanceAppWidget(R.layout.glance_error_card) {

    // Exact mode: the system hands us the cell size.
    override val sizeMode: SizeMode = SizeMode.Exact

    // The refresh key is observed in the content so a refresh-class signal
    // re-reads every pinned instance.
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // Re-observe with the instance: flipping the theme must re-theme
            // every mihrab widget, not only the last viewed.
            key(GlanceRefresh.observe()) {
                // Sync runs before Content() and inside key(), so each refresh signal rereads the
                // stored style before any color is drawn.
                Palette.sync(context)
                Content()
            }
        }
    }

    /** A failing exception is logged and replaced by the error card; other
     *  throwables go to the framework default. */
    override fun onCompositionError(
        context: Context,
        glanceId: GlanceId,
        appWidgetId: Int,
        throwable: Throwable,
    ) {
        // Only Exception gets the logged error card; Errors such as OutOfMemoryError fall through
        // to the framework handling.
        if (throwable is Exception) {
            Log.e("MihrabWidget", "$what glance widget failed", throwable)
            // Leave a visible card behind instead of the widget's previous frame.
            AppWidgetManager.getInstance(context).updateAppWidget(
                appWidgetId,
                WidgetErrorCard.errorCard(context, R.layout.glance_error_card, throwable),
            )
        } else {
            super.onCompositionError(context, glanceId, appWidgetId, throwable)
        }
    }

    @Composable
    abstract fun Content()
}

// Which placed widget instance a render is for, provided to the composition; 0 when
// nothing was provided.
val LocalWidgetId: ProvidableCompositionLocal<Int> = staticCompositionLocalOf { 0 }
