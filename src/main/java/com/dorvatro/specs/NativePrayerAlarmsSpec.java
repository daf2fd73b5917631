/*
 * Declares the PrayerAlarms module: availability and authorization queries, an access request, and
 * clear and schedule calls, each abstract and each settled through a Promise.
 */
package com.dorvatro.specs;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativePrayerAlarmsSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "PrayerAlarms";

  public NativePrayerAlarmsSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void isAvailable(Promise promise);

  @ReactMethod
  public abstract void authorizationState(Promise promise);

  @ReactMethod
  public abstract void requestAccess(Promise promise);

  @ReactMethod
  public abstract void clear(Promise promise);

  /**
   * alarms arrives as a ReadableArray, the bridge's read-only view of a JS array; its element
   * shape is not fixed by this signature.
   */
  @ReactMethod
  public abstract void schedule(ReadableArray alarms, Promise promise);
}
