package com.dorvatro

/** The stored card style that [readWidgetStyle] reads. */
internal data class WidgetStyle(
    /** Card opacity in percent, 0..100. */
    val bgOpacity: Int,
    /** "green", "teal", "blue", "amber" or "custom". */
    val highlightId: String,
    /** The custom highlight as "#RRGGBB"; empty when none. */
    val highlightHex: String,
    /** Whether the card takes a tint of the accent. */
    val tintedSurfaces: Boolean,
    /** The card's sky colour: "#RRGGBB", another value for the sky schedule's, or empty. */
    val skyBg: String,
    /** The accent's sky colour, as [skyBg]. */
    val skyAccent: String,
)
