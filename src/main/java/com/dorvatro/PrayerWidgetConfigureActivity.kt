package com.dorvatro

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.dorvatro.glance.WidgetSample
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * A placed widget's settings: highlight and text colours, opacity, time size and what the prayer
 * card shows, with a preview. Saving stores them for every widget and answers the widget's id.
 */
class PrayerWidgetConfigureActivity : Activity() {

    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var drawing: Job? = null

    private val highlights by lazy {
        mapOf(
            R.id.widget_configure_highlight_green to "green", R.id.widget_configure_highlight_teal to "teal",
            R.id.widget_configure_highlight_blue to "blue", R.id.widget_configure_highlight_amber to "amber",
            R.id.widget_configure_highlight_custom to "custom",
        )
    }
    private val textColors by lazy {
        mapOf(
            R.id.widget_configure_text_white to "#FFFFFF", R.id.widget_configure_text_light to "#E8EAED",
            R.id.widget_configure_text_cream to "#F3E9D2", R.id.widget_configure_text_gold to "#E3C171",
            R.id.widget_configure_text_sky to "#BFE3F5", R.id.widget_configure_text_dark to "#1C1C1E",
            R.id.widget_configure_text_custom to "",
        )
    }

    private lateinit var highlightGroup: RadioGroup
    private lateinit var textGroup: RadioGroup
    private lateinit var hexInput: EditText
    private lateinit var textHexInput: EditText
    private lateinit var opacity: SeekBar
    private lateinit var timeSize: SeekBar
    private lateinit var showLocation: Switch
    private lateinit var showCountdown: Switch
    private lateinit var showTable: Switch

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Backing out leaves the widget unplaced, as the launcher expects.
        setResult(RESULT_CANCELED)
        appWidgetId = intent?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            ?: AppWidgetManager.INVALID_APPWIDGET_ID
        setContentView(R.layout.activity_prayer_widget_configure)
        highlightGroup = requireViewById(R.id.widget_configure_highlight_group)
        textGroup = requireViewById(R.id.widget_configure_text_group)
        hexInput = requireViewById(R.id.widget_configure_hex_input)
        textHexInput = requireViewById(R.id.widget_configure_text_hex_input)
        opacity = requireViewById(R.id.widget_configure_opacity_seek)
        timeSize = requireViewById(R.id.widget_configure_time_size_seek)
        showLocation = requireViewById(R.id.widget_configure_show_location)
        showCountdown = requireViewById(R.id.widget_configure_show_countdown)
        showTable = requireViewById(R.id.widget_configure_show_table)

        val p = getSharedPreferences(PrayerWidgetProvider.PREFS, Context.MODE_PRIVATE)
        val style = readWidgetStyle(p)
        val display = PrayerWidgetDisplay.read(this)
        highlightGroup.check(highlights.entries.firstOrNull { it.value == style.highlightId }?.key ?: R.id.widget_configure_highlight_green)
        hexInput.setText(style.highlightHex)
        // Without a chosen text colour none is checked: the widgets pick the ink that reads on the card.
        normaliseHex(p.getString("widget_text_hex", ""))?.let { textHex ->
            textGroup.check(textColors.entries.firstOrNull { it.value == textHex }?.key ?: R.id.widget_configure_text_custom)
            textHexInput.setText(textHex)
        }
        opacity.progress = style.bgOpacity
        timeSize.progress = Math.round(display.timeScale * 100) - TIME_MIN
        showLocation.isChecked = display.showLocation
        showCountdown.isChecked = display.showCountdown
        showTable.isChecked = display.showTable

        val redraw = { showChoices() }
        highlightGroup.setOnCheckedChangeListener { _, _ -> redraw() }
        textGroup.setOnCheckedChangeListener { _, _ -> redraw() }
        for (input in listOf(hexInput, textHexInput)) input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = redraw()
        })
        for (seek in listOf(opacity, timeSize)) seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) = redraw()
            override fun onStartTrackingTouch(bar: SeekBar?) {}
            override fun onStopTrackingTouch(bar: SeekBar?) {}
        })
        for (switch in listOf(showLocation, showCountdown, showTable)) switch.setOnCheckedChangeListener { _, _ -> redraw() }
        requireViewById<TextView>(R.id.widget_configure_save).setOnClickListener { save() }
        showChoices()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** The chosen values under the keys the widgets read; null when a custom colour is not a colour. */
    private fun choices(): Map<String, Any>? {
        val highlight = highlights[highlightGroup.checkedRadioButtonId] ?: "green"
        val highlightHex = normaliseHex(hexInput.text.toString())
        val textHex = if (textGroup.checkedRadioButtonId == -1) ""
            else textColors[textGroup.checkedRadioButtonId]?.ifEmpty { normaliseHex(textHexInput.text.toString()) }
        hexInput.error = if (highlight == "custom" && highlightHex == null) getString(R.string.widget_configure_hex_invalid) else null
        textHexInput.error = if (textHex == null) getString(R.string.widget_configure_hex_invalid) else null
        if (hexInput.error != null || textHex == null) return null
        requireViewById<TextView>(R.id.widget_configure_opacity_value).text =
            getString(R.string.widget_configure_opacity_percent, opacity.progress)
        requireViewById<TextView>(R.id.widget_configure_time_size_value).text = "${timeSize.progress + TIME_MIN}%"
        return mapOf(
            "widget_highlight_id" to highlight,
            "widget_highlight_hex" to (highlightHex ?: ""),
            "widget_text_hex" to textHex,
            "widget_bg_opacity" to opacity.progress,
            "widget_time_scale" to (timeSize.progress + TIME_MIN) / 100f,
            "widget_show_location" to showLocation.isChecked,
            "widget_show_countdown" to showCountdown.isChecked,
            "widget_show_table" to showTable.isChecked,
        )
    }

    /** Redraws the preview with the choices not yet saved: the placed widget itself, else the sample cards. */
    private fun showChoices() {
        val chosen = choices() ?: return
        val wall = requireViewById<LinearLayout>(R.id.widget_shell)
        val overlay = WidgetLivePreview.Overlay(this, chosen)
        val provider = AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId)?.provider?.className
        val widget = WidgetLivePreview.widgetOf(provider)
        val width = resources.displayMetrics.widthPixels
        if (widget == null || provider == null) {
            val kinds = WidgetPreviewCard.kindOf(provider)?.let { listOf(it) }
                ?: listOf(WidgetPreviewCard.Kind.STRIP, WidgetPreviewCard.Kind.TALL)
            val pad = (WidgetPreviewCard.WALL_PAD_DP * resources.displayMetrics.density).toInt()
            WidgetPreviewCard.fill(wall, kinds, WidgetPreviewCard.storedLook(overlay), WidgetSample.of(overlay), width - pad * 2)
            return
        }
        drawing?.cancel()
        drawing = scope.launch {
            // The room inside the screen's padding.
            val room = (width / resources.displayMetrics.density).toInt() - 32
            val size = WidgetLivePreview.sizeOf(this@PrayerWidgetConfigureActivity, appWidgetId, provider, room)
            WidgetLivePreview.show(wall, WidgetLivePreview.compose(this@PrayerWidgetConfigureActivity, widget, size, chosen), size)
        }
    }

    private fun save() {
        val chosen = choices() ?: return
        val edit = getSharedPreferences(PrayerWidgetProvider.PREFS, Context.MODE_PRIVATE).edit()
        for ((key, value) in chosen) when (value) {
            is String -> edit.putString(key, value)
            is Int -> edit.putInt(key, value)
            is Float -> edit.putFloat(key, value)
            is Boolean -> edit.putBoolean(key, value)
        }
        edit.commit()
        PrayerWidgetProvider.requestUpdate(this)
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
        finish()
    }

    companion object {
        /** The time size slider's start, in percent; it runs to 150. */
        private const val TIME_MIN = 70

        /** A colour typed as "#RGB", "RRGGBB" or "#RRGGBB" (any case, spaces around) as "#RRGGBB"; null when it is none. */
        fun normaliseHex(raw: String?): String? {
            val hex = raw?.trim()?.removePrefix("#") ?: return null
            if (!hex.matches(Regex("[0-9A-Fa-f]{3}|[0-9A-Fa-f]{6}"))) return null
            val full = if (hex.length == 3) hex.map { "$it$it" }.joinToString("") else hex
            return "#" + full.uppercase()
        }
    }
}
