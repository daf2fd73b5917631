/*
 * Robolectric shadow that replaces the static factories of Arguments, so every map or array a
 * module builds is a new, empty JavaOnlyMap or JavaOnlyArray.
 */
package com.dorvatro

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** React Native's maps are native; on the JVM, Arguments makes their pure-Java twins, on every thread. */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
    @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()
  }
}
