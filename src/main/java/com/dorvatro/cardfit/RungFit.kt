package com.dorvatro.cardfit

import kotlin.math.ceil

object RungFit {
    /**
     * The rung a card of `width × height` dp fits: among the rungs the box contains (with a
     * 1 dp grace for pixel rounding), the nearest by 2-D distance. A box smaller than every
     * rung falls back to the rung of least area. Null when there are no rungs.
     */
    fun bestFit(sizes: Collection<Pair<Float, Float>>, width: Float, height: Float): Pair<Float, Float>? {
        if (sizes.isEmpty()) return null
        val fits = ArrayList<Pair<Float, Float>>()
        for (s in sizes) {
            val (sw, sh) = s
            // For example, width 219.4 rounds up to 220, and the grace admits rungs up to 221
            // wide.
            if (sw <= ceil(width) + 1f && sh <= ceil(height) + 1f) fits.add(s)
        }
        if (fits.isEmpty()) {
            // Nothing fits, so the smallest rung is used even though it overflows the box.
            return sizes.minByOrNull { (sw, sh) -> sw * sh }
        }
        // Squared distance gives the same order as distance. On a tie the first rung in iteration
        // order wins.
        return fits.minByOrNull { (sw, sh) ->
            val dw = sw - width; val dh = sh - height; dw * dw + dh * dh
        }
    }
}
