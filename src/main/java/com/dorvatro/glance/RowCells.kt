package com.dorvatro.glance

import unnamed.v03
import unnamed.x40

class RowCells {
    /**
     * Cells kept in the order they were added.
     */
    internal val cells: ArrayList<(v03, x40, Int) -> Unit> = ArrayList()

    fun cell(content: (v03, x40, Int) -> Unit) {
        cells.add(content)
    }
}
