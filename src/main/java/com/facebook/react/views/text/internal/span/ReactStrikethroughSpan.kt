/*
 * Draws a strikethrough over a span's text, in the given color and decoration style.
 * drawSpannedDecoration does the drawing, and the lambda here chooses the line's vertical
 * position.
 */
package com.facebook.react.views.text.internal.span

import android.graphics.Canvas
import android.graphics.Color
import android.text.Layout
import com.facebook.react.views.text.TextDecorationStyle
import com.facebook.react.views.text.drawSpannedDecoration

public class ReactStrikethroughSpan(
        private val color: Int = Color.TRANSPARENT,
        private val style: TextDecorationStyle = TextDecorationStyle.SOLID
) : CanvasEffectSpan(), ReactSpan {
  /**
   * The line sits mid-glyph, one unit lower: since ascent is negative, a second argument of 100
   * with ascent −20 and descent 5 gives 100 − 7.5 + 1 = 93.5.
   */
  override fun onDraw(start: Int, end: Int, canvas: Canvas, layout: Layout) {
    drawSpannedDecoration(start, end, canvas, layout, color, style) { paint, top, _ ->
      val fontMetrics = paint.fontMetrics
      top + (fontMetrics.ascent + fontMetrics.descent) / 2 + 1
    }
  }
}
