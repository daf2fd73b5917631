@file:JvmName("GraphRoomKt")

package com.dorvatro.cardfit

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
