/*
 * Declares the PrayerLiveActivity module: start, startV2 and update pass JSON strings, while
 * reassert, stop and isAvailable take only a Promise; all are abstract and settle asynchronously.
 */
package com.dorvatro.specs;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativePrayerLiveActivitySpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "PrayerLiveActivity";

  public NativePrayerLiveActivitySpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  /**
   * Config and state cross as JSON strings rather than maps, leaving parsing to the
   * implementation.
   */
  @ReactMethod
  public abstract void start(String jsonConfig, Promise promise);

  @ReactMethod
  public abstract void update(String jsonState, Promise promise);

  @ReactMethod
  public abstract void startV2(String jsonConfig, Promise promise);

  @ReactMethod
  public abstract void reassert(Promise promise);

  @ReactMethod
  public abstract void stop(Promise promise);

  /**
   * Availability is reported through the Promise, not a synchronous return.
   */
  @ReactMethod
  public abstract void isAvailable(Promise promise);
}
