package com.dorvatro.cardfit

/**
 * What [fitLogCard] settled on for the log card.
 *
 * @property pillDp the pill's height
 * @property aroundDp the gap around the pill
 * @property betweenDp the gap below the pill
 * @property subDp the gap above the text
 * @property nameSp the name's text size
 * @property lineSp the line's text size
 * @property footSp the foot's text size
 * @property foot whether the foot draws
 * @property line whether the line draws
 * @property name whether the name draws
 */
data class LogFit(
    val pillDp: Int,
    val aroundDp: Int,
    val betweenDp: Int,
    val subDp: Int,
    val nameSp: Float,
    val lineSp: Float,
    val footSp: Float,
    val foot: Boolean,
    val line: Boolean,
    val name: Boolean,
)
