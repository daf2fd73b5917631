package com.dorvatro.cardfit

/**
 * The strip's drawing posture at a measured height.
 *
 * @property tight whether the height is below the roomy threshold.
 * @property oneRow whether the height is below the tight threshold.
 * @property budgetDp the height budget the strip lays out in.
 */
data class StripVariant(
    val tight: Boolean,
    val oneRow: Boolean,
    val budgetDp: Int,
)
