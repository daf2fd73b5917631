/*
 * Collects row-scoped Glance composables in the order cell is called, storing them in cells
 * without running them.
 */
package com.dorvatro.glance

import androidx.compose.runtime.Composable
import androidx.glance.layout.RowScope

class RowCells {
    internal val cells: ArrayList<@Composable RowScope.() -> Unit> = ArrayList()

    fun cell(content: @Composable RowScope.() -> Unit) {
        cells.add(content)
    }
}
