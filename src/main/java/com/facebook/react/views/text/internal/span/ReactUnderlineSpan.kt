/*
 * Draws an underline below a span's text, in the given color and decoration style, with
 * drawSpannedDecoration doing the drawing.
 */
package com.facebook.react.views.text.internal.span

import android.graphics.Canvas
import android.graphics.Color
import android.text.Layout
import com.facebook.react.views.text.TextDecorationStyle
import com.facebook.react.views.text.drawSpannedDecoration

public class ReactUnderlineSpan(
        private val color: Int = Color.TRANSPARENT,
        private val style: TextDecorationStyle = TextDecorationStyle.SOLID
) : CanvasEffectSpan(), ReactSpan {
  /**
   * The position is the second and third lambda arguments plus one, for example 100 + 4 + 1 = 105.
   */
  override fun onDraw(start: Int, end: Int, canvas: Canvas, layout: Layout) {
    drawSpannedDecoration(start, end, canvas, layout, color, style) { _, bottom, descent ->
      bottom + descent + 1
    }
  }
}
