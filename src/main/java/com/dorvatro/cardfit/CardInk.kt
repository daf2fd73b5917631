package com.dorvatro.cardfit

/**
 * A card's ink decisions: which colors its text and accents get so they stay legible against
 * the card's color. Nothing here touches a widget or Android type.
 */

/** Contrast-checked text and accent colors for a card color. */
object CardInk {
    /**
     * Both inks are opaque ARGB.
     */
    const val LIGHT_TEXT = 0xFFE8EAED.toInt()
    const val DARK_TEXT = 0xFF1C1C1E.toInt()
    const val TEXT_MIN = 3.0
    const val ACCENT_MIN = 3.0
    const val ACCENT_TEXT_MIN = 4.5
    const val MIN_OPACITY = 60

    private fun channel(v: Int): Double {
        val s = v / 255.0
        // The sRGB linearization from WCAG 2. Input is a 0..255 channel.
        return if (s <= 0.03928) s / 12.92 else Math.pow((s + 0.055) / 1.055, 2.4)
    }

    /** Relative luminance (WCAG 2). */
    fun luminance(c: Int): Double =
        0.2126 * channel((c shr 16) and 0xFF) +
            0.7152 * channel((c shr 8) and 0xFF) +
            0.0722 * channel(c and 0xFF)

    fun contrast(a: Int, b: Int): Double {
        val la = luminance(a)
        val lb = luminance(b)
        // The ratio runs from 1 to 21 and does not depend on argument order.
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05)
    }

    /** Whether this text color is dark enough to sit on a light background. */
    fun onLight(text: Int): Boolean = luminance(text) < 0.4

    /** Whether the card's own chrome should read as light (pale text) over this fabric. */
    fun lightTextCard(card: Int): Boolean =
        contrast(LIGHT_TEXT, card) >= contrast(DARK_TEXT, card)

    /** Composite a translucent foreground over an opaque card — what actually reaches the screen. */
    fun over(fg: Int, card: Int): Int {
        // Alpha 0..1 comes from the top byte. For example, 0x80 gives about 0.502, landing each
        // channel about halfway.
        val a = ((fg ushr 24) and 0xFF) / 255.0
        // The card's own alpha is ignored: it is treated as opaque.
        val base = 0xFF000000.toInt() or card
        val top = 0xFF000000.toInt() or fg
        return mix(base, top, a)
    }

    private fun scaleChannel(c: Int, s: Double, shift: Int): Int =
        Math.round(((c shr shift) and 0xFF) * s).toInt().coerceIn(0, 255)

    /**
     * The card's color with each channel scaled by its own alpha, made opaque. Null when the
     * card is fully transparent, or when the result would call for light text.
     */
    fun paleSeeThrough(card: Int): Int? {
        val a = ((card ushr 24) and 0xFF) / 255.0
        if (a <= 0.0) return null // transparent: nothing drawn, whatever the channels say
        val scaled = 0xFF000000.toInt() or
            (scaleChannel(card, a, 16) shl 16) or
            (scaleChannel(card, a, 8) shl 8) or
            scaleChannel(card, a, 0)
        return if (lightTextCard(scaled)) null else scaled
    }

    /**
     * The card's own text ink: [LIGHT_TEXT] or [DARK_TEXT], whichever contrasts more with the
     * card.
     */
    fun fallbackText(card: Int): Int {
        val c = if (contrast(LIGHT_TEXT, card) >= contrast(DARK_TEXT, card)) LIGHT_TEXT else DARK_TEXT
        // Either ink that reaches 4.5 is kept as is.
        if (contrast(c, card) >= 4.5) return c
        // Below 4.5, try pure white (for light ink) or pure black (for dark ink) and keep
        // whichever contrasts more with the card.
        val n = if (c == LIGHT_TEXT) 0xFFFFFFFF.toInt() else 0xFF000000.toInt()
        // Strictly greater, so a tie keeps the softer ink.
        return if (contrast(n, card) > contrast(c, card)) n else c
    }

    /** The accent color for marks on the card, cleared at [ACCENT_MIN] (see [tint]). */
    fun accent(accent: Int, card: Int): Int =
        tint(accent, card, ACCENT_MIN)

    /** The accent color for text on the card, cleared at [ACCENT_TEXT_MIN] (see [tint]). */
    fun accentText(accent: Int, card: Int): Int =
        tint(accent, card, ACCENT_TEXT_MIN)

    private fun mix(from: Int, to: Int, t: Double): Int {
        fun ch(shift: Int): Int {
            val a = (from shr shift) and 0xFF
            val b = (to shr shift) and 0xFF
            // Rounded and clamped so each channel stays in 0..255.
            return Math.round(a + (b - a) * t).toInt().coerceIn(0, 255)
        }
        return 0xFF000000.toInt() or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }

    /** The color made opaque if it clears [min] against the card; else mixed toward white (on
     *  a light-text card) or black in twentieths until it does, ending at that end point. */
    fun tint(color: Int, card: Int, min: Double): Int {
        val opaque = 0xFF000000.toInt() or color
        if (contrast(opaque, card) >= min) return opaque
        // Mixes toward the end point that contrasts more with the card, matching the card's
        // chrome.
        val end = if (lightTextCard(card)) 0xFFFFFFFF.toInt() else 0xFF000000.toInt()
        // t runs 0.05..1.0. At k = 20 the mix equals the end point, so falling out of the loop
        // means even the end point misses min.
        for (k in 1..20) {
            val t = k / 20.0
            val mixed = mix(opaque, end, t)
            if (contrast(mixed, card) >= min) return mixed
        }
        return end
    }

    /**
     * A secondary color: [base] as is while, composited over the card, it clears [QUIET_MIN];
     * else [text] at the given [alpha].
     */
    fun quiet(base: Int, text: Int, card: Int, alpha: Int): Int =
        if (contrast(over(base, card), card) >= QUIET_MIN) base
        else (alpha.coerceIn(0, 255) shl 24) or (text and 0xFFFFFF)

    /** The text color made opaque if it clears [TEXT_MIN] against the card, else
     *  [fallbackText]. */
    fun text(text: Int, card: Int): Int {
        val c = 0xFF000000.toInt() or text
        // The fallback ignores TEXT_MIN and keeps the better of the card inks.
        return if (contrast(c, card) >= TEXT_MIN) c else fallbackText(card)
    }

    /** The contrast a secondary color must keep against the card in [quiet]. */
    const val QUIET_MIN = 2.2

}
