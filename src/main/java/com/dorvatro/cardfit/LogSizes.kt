package com.dorvatro.cardfit

/**
 * The log widget's size menu as (width, height) dp pairs: the row sizes and two tall families.
 */
object LogSizes {

    /** The most sizes the menu may hold. */
    const val MAX_SIZES = 16

    /** Row sizes: heights at 370, then 280, then 220 dp wide. */
    val ROW = buildList {
        // 7 + 4 + 5 = 16 row sizes, exactly MAX_SIZES. The tall lists are held apart from ROW.
        for (h in listOf(66, 80, 92, 112, 134, 176, 240)) add(370 to h)
        for (h in listOf(66, 80, 92, 112)) add(280 to h)
        for (h in listOf(56, 66, 80, 92, 112)) add(220 to h)
    }

    /** Tall sizes at 220 dp wide. */
    val TALL_NARROW = listOf(220 to 112, 220 to 176)

    /** Tall sizes at 370 and 280 dp wide. */
    val TALL_DROPPED = listOf(370 to 92, 280 to 66)
}
