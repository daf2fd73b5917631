package com.dorvatro.glance

import android.content.Context
import android.content.res.Resources
import android.text.TextUtils
import android.view.View
import com.dorvatro.PrayerWidgetProvider

// The layout direction a widget is laid out in, read from the app's localized
// configuration, not from the phone. "Mirrored" is set when that direction differs
// from the direction of the phone's own primary language.
data class WidgetDirection(val rtl: Boolean, val mirrored: Boolean) {
    companion object {
        fun of(context: Context): WidgetDirection {
            val configured = PrayerWidgetProvider.localized(context).resources
                .configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
            // The phone's own direction from its primary language alone.
            val phone = Resources.getSystem().configuration.locales
            // An empty locale list counts as left-to-right.
            val os = !phone.isEmpty &&
                TextUtils.getLayoutDirectionFromLocale(phone[0]) == View.LAYOUT_DIRECTION_RTL
            // For example, an app set to a right-to-left language on a left-to-right phone gives
            // rtl = true and mirrored = true.
            return WidgetDirection(configured, configured != os)
        }
    }
}
