/*
 * Declares the PrayerSilence module: setWindows hands over a list of windows with a mode and
 * message, clear removes them, and hasAccess, requestAccess and isActive query or request state;
 * each result arrives through a Promise.
 */
package com.dorvatro.specs;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativePrayerSilenceSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "PrayerSilence";

  public NativePrayerSilenceSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  /**
   * windows is a ReadableArray whose element layout is not fixed here; mode and message are plain
   * strings.
   */
  @ReactMethod
  public abstract void setWindows(ReadableArray windows, String mode, String message, Promise promise);

  @ReactMethod
  public abstract void clear(Promise promise);

  @ReactMethod
  public abstract void hasAccess(Promise promise);

  @ReactMethod
  public abstract void requestAccess(Promise promise);

  @ReactMethod
  public abstract void isActive(Promise promise);
}
