package com.dorvatro.cardfit

/**
 * What a card that can carry a curve has found out about the room it was given.
 *
 * @property graph whether the curve and its axes draw
 * @property compact whether the compact chrome is used
 * @property chromeDp the room the chrome around the curve takes
 */
data class GraphRoom(
    val graph: Boolean,
    val compact: Boolean,
    val chromeDp: Int,
) {
    companion object {
        /**
         * No curve and no chrome reserved, so graphBoxDp gives the full height minus the foot.
         */
        val NONE = GraphRoom(graph = false, compact = false, chromeDp = 0)
    }
}

/**
 * The height left for the curve box: the height (capped at [capDp] when given) minus the
 * chrome the [GraphRoom] reserved and the foot.
 */
fun graphBoxDp(heightDp: Int, room: GraphRoom, capDp: Int? = null, footDp: Int = 0): Int {
    // The cap applies before the chrome and foot are subtracted.
    val cell = if (capDp != null) Math.min(heightDp, capDp) else heightDp
    // No floor: the result can be zero or negative when chrome and foot exceed the height.
    return cell - room.chromeDp - footDp
}

/**
 * What the room buys the curve: the full chrome, else the compact chrome, asked in that
 * order; [GraphRoom.NONE] when neither leaves [minBoxDp] or the height is 0 or less.
 * A null [compactChromeDp] means this card has no compact posture at all.
 */
fun graphRoom(heightDp: Int, fullChromeDp: Int, compactChromeDp: Int?, minBoxDp: Int): GraphRoom = when {
    // An unmeasured height never draws a curve.
    heightDp <= 0 -> GraphRoom.NONE
    // The full chrome wins whenever both postures leave minBoxDp.
    heightDp - fullChromeDp >= minBoxDp -> GraphRoom(graph = true, compact = false, chromeDp = fullChromeDp)
    compactChromeDp != null && heightDp - compactChromeDp >= minBoxDp ->
        GraphRoom(graph = true, compact = true, chromeDp = compactChromeDp)
    else -> GraphRoom.NONE
}
