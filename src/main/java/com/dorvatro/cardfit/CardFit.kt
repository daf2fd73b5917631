package com.dorvatro.cardfit

/**
 * Size decisions a card makes about itself. Nothing here uses a widget or Android type:
 * every size is plain [Float] or [Int], and nothing here draws.
 */

/**
 * How big the log card draws for the room it was given. While the content overflows, the
 * pill shrinks first (down to [minPillDp]), then the gap around it, the gap below it and the
 * gap above the text (down to 1); then the line text and, after it, the name and foot text
 * step down by half an sp to [minSp]; finally the foot, the line and the name are dropped,
 * in that order.
 *
 * [roomDp] is the room for the whole card; a value of 0 or less is read as unmeasured and
 * draws as asked.
 *
 * @param foot whether the card has a foot at all. An absent foot never counts.
 * @param nameDp the height of the name at a given text size.
 * @param lineDp the height of one line at a given text size; used for the line and the foot.
 */
fun fitLogCard(
    roomDp: Int,
    titleDp: Float,
    ruleDp: Float,
    slackDp: Int,
    startPillDp: Int,
    minPillDp: Int,
    minSp: Float,
    nameDp: (Float) -> Float,
    lineDp: (Float) -> Float,
    foot: Boolean = true,
): LogFit {
    var pillDp = startPillDp
    var around = slackDp + 6
    var between = slackDp
    var sub = 4
    var nameSp = 11f
    var lineSp = 15f
    // The foot is measured with the line's height function but shrinks together with the name.
    var footSp = 11f
    var foot = foot
    var line = true
    var name = true

    fun need(): Float = titleDp + around + pillDp + between + ruleDp +
        (if (name || line) sub.toFloat() else 0f) +
        (if (name) nameDp(nameSp) else 0f) +
        (if (line) lineDp(lineSp) else 0f) +
        (if (foot) lineDp(footSp) else 0f)
    // Rounds up, so any fractional overflow counts as a whole dp. For example, need 100.2 in room
    // 100 gives 1.
    fun over(): Int = Math.ceil((need() - roomDp).toDouble()).toInt()

    // An unmeasured room skips every shrink step, so the card draws at its starting sizes with the
    // foot as passed in.
    if (roomDp <= 0) return LogFit(pillDp, around, between, sub, nameSp, lineSp, footSp, foot, line, true)

    // Each step takes the whole overflow at once, clamped to its floor, and the next step sees
    // only what is left. For example, 5 over with pill 20 and floor 18 sets the pill to 18 and
    // leaves 3.
    if (over() > 0) pillDp = (pillDp - over()).coerceAtLeast(minPillDp)
    if (over() > 0) around = (around - over()).coerceAtLeast(0)
    if (over() > 0) between = (between - over()).coerceAtLeast(0)
    if (over() > 0) sub = (sub - over()).coerceAtLeast(1)
    // The line reaches minSp before the name starts shrinking; both move in 0.5 sp steps.
    while (over() > 0 && lineSp > minSp) { lineSp -= 0.5f }
    // The foot steps down with the name, not the line.
    while (over() > 0 && nameSp > minSp) { nameSp -= 0.5f; footSp -= 0.5f }
    // Once the name and line are both dropped, their shared gap is freed too.
    if (over() > 0) foot = false
    if (over() > 0) line = false
    if (over() > 0) name = false

    return LogFit(pillDp, around, between, sub, nameSp, lineSp, footSp, foot, line, name)
}
