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
