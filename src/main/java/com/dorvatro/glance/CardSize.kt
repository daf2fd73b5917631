package com.dorvatro.glance

/**
 * The dimensions of a card, in dp.
 */
data class CardSize(val widthDp: Int, val heightDp: Int)
