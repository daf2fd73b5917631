package com.dorvatro.glance

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

// Which placed widget instance a render is for, provided to the composition; 0 when
// nothing was provided.
val LocalWidgetId: ProvidableCompositionLocal<Int> = staticCompositionLocalOf { 0 }
