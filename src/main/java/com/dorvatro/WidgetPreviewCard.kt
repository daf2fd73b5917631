/*
 * Builds static previews of the home widgets as ordinary Android views and can draw them into a
 * bitmap. storedLook turns saved preferences into a Look, and kindOf maps a widget provider class
 * name to a Kind. fill clears a wall layout and stacks one card per kind. bitmap wraps fill in a
 * padded root, then measures, lays out and draws it. Each card shows a header line, then either a
 * table of times or one next-time line, a footer with a fixed countdown, and for TALL also a
 * streak and a practice graph; without a sample it uses placeholder times.
 */
package com.dorvatro

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dorvatro.contract.WidgetContract
import com.dorvatro.glance.WidgetSample
import com.dorvatro.glance.practiceGrid
import org.json.JSONArray

/**
 * Holds no state: every call rebuilds its views from the Context, Look and sample it is given.
 */
object WidgetPreviewCard {

    /** The home widget a preview card stands for. */
    enum class Kind { SMALL, STRIP, TALL }

    /** Everything the card draws from stored settings. */
    class Look(
        val opacity: Int,
        val cardRgb: Int,
        val text: Int,
        val accent: Int,
        val showLocation: Boolean,
        val showCountdown: Boolean,
        val showTable: Boolean,
        val timeScalePercent: Int,
    )

    // Days of practice history shown in the graph.
    private const val GRID_DAYS = 210
    // Height of the practice graph.
    private const val GRAPH_DP = 84

    // Horizontal padding inside a card.
    private const val CARD_PAD_H_DP = 10f

    // Time text size in the table before the time scale and the width cap.
    private const val TIME_SP = 17f

    // Space between stacked cards.
    private const val CARD_GAP_DP = 12f

    // Padding around the cards in the rendered bitmap.
    const val WALL_PAD_DP = 14f
    /**
     * Fixed countdown text, so a preview never needs a running timer.
     */
    private const val SAMPLE_COUNTDOWN = "1:23:45"

    /**
     * Used whenever the sample is null; names are empty so only times show, and the row at index 3
     * is flagged as next so one cell is highlighted.
     */
    private val FALLBACK_ROWS = listOf("05:03", "07:19", "11:37", "13:15", "15:44", "17:44")
        .mapIndexed { i, t -> WidgetSample.Row(name = "", time = t, next = i == 3) }

    /**
     * Converts dp to pixels as a float; callers truncate with toInt.
     */
    private fun dp(ctx: Context, v: Float) = v * ctx.resources.displayMetrics.density

    /**
     * Every text in a card goes through here, so each stays on one line and is cut with an
     * ellipsis instead of wrapping.
     */
    private fun line(
        ctx: Context,
        text: String,
        sp: Float,
        color: Int,
        bold: Boolean = false,
        center: Boolean = false,
    ) = TextView(ctx).apply {
        this.text = text
        textSize = sp
        if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        setTextColor(color)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        if (center) gravity = Gravity.CENTER
    }

    /**
     * Keeps the rule at least one pixel thick, since dp(1) truncates to 0 when density is below 1.
     */
    private fun hairline(ctx: Context, topDp: Float) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        dp(ctx, 1f).toInt().coerceAtLeast(1),
    ).apply { topMargin = dp(ctx, topDp).toInt() }

    private fun below(ctx: Context, topDp: Float) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = dp(ctx, topDp).toInt() }

    /**
     * Keeps the text colour's RGB and replaces its alpha byte with a fixed one, so the divider is
     * a faint tint of the text.
     */
    private fun rule(ctx: Context, text: Int) = View(ctx).apply {
        setBackgroundColor((text and 0xFFFFFF) or 0x2E000000)
    }

    /** The practice grid for [practice], an empty grid without one, or null if rendering fails. */
    private fun graph(
        ctx: Context,
        practice: WidgetContract.Practice?,
        innerPx: Int,
        accent: Int,
    ): Bitmap? = try {
        val density = ctx.resources.displayMetrics.density
        // The graph width is handed over in dp, so innerPx is divided by density first; the
        // returned rows, columns and cell sizes feed both render paths below.
        val g = PracticeGridBitmap.layoutFor(
            (innerPx / density).toInt(), GRAPH_DP, density, GRID_DAYS,
        )
        if (practice != null) {
            practiceGrid(practice, g.rows, g.columns,
                g.cellWPx, g.cellHPx, g.gapPx, accent)
        } else {
            // An empty JSON array draws the grid with no practice marked.
            PracticeGridBitmap.render(JSONArray(), g.rows, g.columns,
                g.cellWPx, g.cellHPx, g.gapPx, accent)
        }
    } catch (_: Exception) {
        // Any rendering failure drops the graph, and card then adds neither the image nor the rule
        // above it.
        null
    }

    /**
     * The largest sp at which [longestLen] characters (at least 4, each taken
     * as about 0.58em) fit into one of [cols] equal cells across [innerPx].
     */
    internal fun timeCapSp(ctx: Context, innerPx: Int, cols: Int, longestLen: Int): Float {
        val dm = ctx.resources.displayMetrics
        val cellDp = innerPx / dm.density / cols.coerceAtLeast(1)
        val emPerChar = 0.58f
        val emNeeded = longestLen.coerceAtLeast(4) * emPerChar
        // Example: innerPx 600 at density 2 with 6 cols gives 50 dp per cell; 5 characters need
        // 2.9 em, so 50 / 2.9 ≈ 17.2, which stays 17.2 sp when scaledDensity equals density.
        return (cellDp / emNeeded) * (dm.density / dm.scaledDensity)
    }

    private fun card(
        ctx: Context, kind: Kind, look: Look,
        sample: WidgetSample?, widthPx: Int,
    ): LinearLayout {
        val t = look.text
        // Text colour with a fixed partial alpha, used for secondary lines.
        val muted = (t and 0xFFFFFF) or 0xA6000000.toInt()
        val accent = look.accent
        val pad = dp(ctx, CARD_PAD_H_DP).toInt()
        val inner = widthPx - pad * 2

        val rows = sample?.rows ?: FALLBACK_ROWS
        // Falls back to the first row when none is flagged; null only when rows is empty, which
        // leaves the table empty and skips both the next-time line and the footer.
        val next = rows.firstOrNull { it.next } ?: rows.firstOrNull()
        val table = kind != Kind.SMALL && look.showTable
        // SMALL cards ignore the time scale; a stored 125 becomes 1.25 for the others.
        val timeScale = if (kind == Kind.SMALL) 1f else look.timeScalePercent / 100f

        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, dp(ctx, 12f).toInt(), pad, dp(ctx, 12f).toInt())
            background = GradientDrawable().apply {
                cornerRadius = dp(ctx, 18f)
                // Maps opacity 0..100 to an alpha byte, e.g. 88 * 255 / 100 = 224 (0xE0); this
                // needs cardRgb to carry no alpha bits, which storedLook ensures by masking.
                setColor(((look.opacity * 255 / 100) shl 24) or look.cardRgb)
            }
        }

        // Empty parts are dropped, so the separator only appears when both day label and location
        // are present.
        val top = listOfNotNull(
            sample?.dayLabel?.takeIf { it.isNotEmpty() },
            sample?.location?.takeIf { look.showLocation && it.isNotEmpty() },
        ).joinToString(" \u00B7 ")
        if (top.isNotEmpty()) card.addView(line(ctx, top, 10f, muted))

        if (table) {
            val grid = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                isBaselineAligned = false
            }
            for (r in rows) {
                val cell = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    setPadding(0, dp(ctx, 4f).toInt(), 0, dp(ctx, 4f).toInt())
                    if (r.next) background = GradientDrawable().apply {
                        cornerRadius = dp(ctx, 10f)
                        setColor(0x24000000 or (t and 0xFFFFFF))
                    }
                }
                if (r.name.isNotEmpty())
                    cell.addView(line(ctx, r.name, 9f, if (r.next) accent else muted, bold = true, center = true))
                // Computed per row, so a longer time string can get a smaller size than its
                // neighbours in the same table.
                val cap = minOf(TIME_SP * timeScale, timeCapSp(ctx, inner, rows.size, r.time.length))
                cell.addView(line(ctx, r.time, cap, if (r.next) accent else t, bold = true, center = true))
                // Zero width with weight 1 gives every cell an equal share of the row, the same
                // split timeCapSp assumes.
                grid.addView(cell, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
            card.addView(grid, below(ctx, 8f))
        } else if (next != null) {
            // Placeholder rows have empty names, so the label is just the time.
            val label = listOf(next.name, next.time).filter { it.isNotEmpty() }.joinToString("  ")
            card.addView(line(ctx, label, if (kind == Kind.SMALL) 20f else 24f, t), below(ctx, 6f))
        }

        // Built once here and shared by the TALL footer row and the plain footer of the other
        // kinds.
        val footer = if (look.showCountdown && next != null)
            listOf(next.name, SAMPLE_COUNTDOWN).filter { it.isNotEmpty() }.joinToString("  ") else ""

        if (kind == Kind.TALL) {
            val practice = sample?.practice
            card.addView(rule(ctx, t), hairline(ctx, 8f))
            card.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(line(ctx, footer, 11f, muted), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                if (practice != null) {
                    val word = ctx.resources.getQuantityString(
                        R.plurals.widget_streak_day_label, practice.streak, practice.streak)
                    // The streak count is passed both to pick the plural form and as its format
                    // argument.
                    addView(line(ctx, "${practice.streak} $word", 11f, t))
                }
            }, below(ctx, 8f))
            // The graph gets the card's inner width, so it fills the space between the horizontal
            // paddings.
            graph(ctx, practice, inner, accent)?.let { bmp ->
                card.addView(rule(ctx, t), hairline(ctx, 8f))
                card.addView(ImageView(ctx).apply {
                    setImageBitmap(bmp)
                    adjustViewBounds = true
                    scaleType = ImageView.ScaleType.FIT_START
                }, below(ctx, 8f))
            }
        } else if (footer.isNotEmpty()) {
            card.addView(line(ctx, footer, 11f, muted), below(ctx, 8f))
        }

        return card
    }

    /**
     * Replaces the children of [wall] with one card per kind, stacked and
     * centred, and gives the wall a gradient background if it has none.
     */
    fun fill(wall: LinearLayout, kinds: List<Kind>, look: Look, sample: WidgetSample?, innerWidthPx: Int) {
        val ctx = wall.context
        // Only set when missing, so a background the caller already gave the wall is kept.
        if (wall.background == null) wall.background = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(0xFFE2B98C.toInt(), 0xFF5F7E9C.toInt(), 0xFF1F2A3A.toInt()),
        ).apply { cornerRadius = dp(ctx, 22f) }
        // Clearing first lets fill be called again on the same wall without stacking duplicate
        // cards.
        wall.removeAllViews()
        kinds.forEachIndexed { i, kind ->
            val width = if (kind == Kind.SMALL) (innerWidthPx * 0.6f).toInt() else innerWidthPx
            val params = LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.gravity = Gravity.CENTER_HORIZONTAL
            // The gap goes only between cards, not above the first.
            if (i > 0) params.topMargin = dp(ctx, CARD_GAP_DP).toInt()
            wall.addView(card(ctx, kind, look, sample, width), params)
        }
    }

    /** The preview kind for a home widget provider class name, or null. */
    fun kindOf(providerClass: String?): Kind? = when (providerClass) {
        // Matches on fully qualified class names; a null or unknown name falls through to null.
        NextPrayerWidgetReceiver::class.java.name -> Kind.SMALL
        TimesWidgetReceiver::class.java.name -> Kind.STRIP
        TimesTallWidgetReceiver::class.java.name -> Kind.TALL
        else -> null
    }

    /** The persisted look, with defaults for anything unset. */
    fun storedLook(ctx: Context): Look {
        val p = ctx.getSharedPreferences(PrayerWidgetProvider.PREFS, Context.MODE_PRIVATE)
        val colors = try {
            // If resolving the colours throws, a fixed card colour and accent are used so the
            // preview can still be built.
            PrayerWidgetProvider.resolvedColors(ctx)
        } catch (_: Exception) {
            Pair(0xFF101418.toInt(), Color.parseColor("#46A081"))
        }
        // A missing or unusable stored hex falls back to the default text colour.
        val text = PrayerWidgetConfigureActivity.normaliseHex(p.getString("widget_text_hex", "")) ?: "#E8EAED"
        val display = PrayerWidgetDisplay.read(ctx)
        return Look(
            opacity = p.getInt("widget_bg_opacity", 88).coerceIn(0, 100),
            cardRgb = colors.first and 0xFFFFFF,
            text = Color.parseColor(text),
            accent = colors.second,
            showLocation = display.showLocation,
            showCountdown = display.showCountdown,
            showTable = display.showTable,
            timeScalePercent = Math.round(display.timeScale * 100),
        )
    }

    /** Renders the cards for [kinds], inside a WALL_PAD_DP padding, into a bitmap [widthPx] wide. */
    fun bitmap(
        ctx: Context, kinds: List<Kind>, look: Look, sample: WidgetSample?, widthPx: Int,
    ): Bitmap {
        val wall = dp(ctx, WALL_PAD_DP).toInt()
        val root = LinearLayout(ctx)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(wall, wall, wall, wall)
        // fill gets the width left after padding both sides, e.g. 1080 px at density 3 leaves 1080
        // - 2 * 42 = 996.
        fill(root, kinds, look, sample, widthPx - wall * 2)
        val w = View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY)
        // Height is unspecified so the stacked cards decide it; the width is fixed to the
        // requested bitmap width.
        root.measure(w, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        // Layout must run before draw, or every child would still sit at zero size.
        root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        // createBitmap rejects zero dimensions, so each side is kept at least one pixel.
        val bmp = Bitmap.createBitmap(root.measuredWidth.coerceAtLeast(1),
            root.measuredHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        return bmp
    }
}
