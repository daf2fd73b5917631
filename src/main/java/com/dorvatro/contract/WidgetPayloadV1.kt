package com.dorvatro.contract

import org.json.JSONObject

/** Wire forms that the practice grid's renderer reads. */
object WidgetPayloadV1 {
    /** A practice day as the renderer's JSON: d, kw, l, m, f, s. */
    fun practiceDayJson(day: WidgetContract.PracticeDay): JSONObject = day.toJson()
}
