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

/**
 * Selects the drawing posture for a measured strip height. The roomy threshold is the larger
 * of [roomyNeedDp] and [roomyFloorDp]; the tight threshold is the larger of [tightNeedDp] and
 * [tightFloorDp], capped at the roomy one. A height below the roomy threshold is tight, below
 * the tight threshold one-row; a height of 0 or less counts as unmeasured and is neither.
 * The budget is [bareBudgetDp] for one-row, else the tight threshold when tight, else the
 * roomy threshold.
 */
fun stripVariant(
    heightDp: Int,
    roomyNeedDp: Int,
    tightNeedDp: Int,
    roomyFloorDp: Int,
    tightFloorDp: Int,
    bareBudgetDp: Int,
): StripVariant {
    val roomyTh = maxOf(roomyFloorDp, roomyNeedDp)
    // Capped at the roomy threshold, so every one-row height is also tight.
    val tightTh = minOf(maxOf(tightFloorDp, tightNeedDp), roomyTh)
    // `1 until` leaves 0 and negative heights unmeasured: neither tight nor one-row.
    val tight = heightDp in 1 until roomyTh
    val oneRow = heightDp in 1 until tightTh
    // For example, roomy 120, tight 80 and height 100 give tight, not one-row, with budget 80.
    val budget = if (oneRow) bareBudgetDp else if (tight) tightTh else roomyTh
    return StripVariant(
        tight = tight,
        oneRow = oneRow,
        budgetDp = budget,
    )
}
