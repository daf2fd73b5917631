package com.dorvatro.glance

import android.graphics.Bitmap
import com.dorvatro.PracticeGridBitmap
import com.dorvatro.contract.WidgetContract
import com.dorvatro.contract.WidgetPayloadV1
import org.json.JSONArray

/** The practice grid, via the shared [PracticeGridBitmap]. An empty since is
 *  passed as absent. */
internal fun practiceGrid(
    pr: WidgetContract.Practice,
    rows: Int,
    columns: Int,
    cellWPx: Int,
    cellHPx: Int,
    gapPx: Int,
    accent: Int,
): Bitmap {
    // The renderer takes JSON, so days are reserialized in their listed order.
    val days = org.json.JSONArray()
    for (day in pr.days) days.put(com.dorvatro.contract.WidgetPayloadV1.practiceDayJson(day))
    // An empty since and a null since render the same.
    return PracticeGridBitmap.render(
        days, rows, columns, cellWPx, cellHPx, gapPx, accent, pr.since?.takeIf { it.isNotEmpty() },
    )
}
