package com.dorvatro.glance

import unnamed.ue
import unnamed.vp2

// Which placed widget instance a render is for, provided to the composition; 0 when
// nothing was provided.
val LocalWidgetId: vp2 = ue.m { 0 }
