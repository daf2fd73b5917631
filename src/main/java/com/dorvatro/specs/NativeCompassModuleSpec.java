/*
 * Abstract TurboModule base named "CompassModule". A subclass must implement event listener
 * registration and the start and stop of updates; the three Promise-based queries at the end are
 * optional overrides.
 */
package com.dorvatro.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeCompassModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "CompassModule";

  public NativeCompassModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void addListener(String eventName);

  @ReactMethod
  public abstract void removeListeners(double count);

  /**
   * Both values arrive as doubles, the bridge's number type, and the subclass decides how the
   * interval and the filter are applied.
   */
  @ReactMethod
  public abstract void startUpdates(double intervalMs, double headingFilterDegrees);

  @ReactMethod
  public abstract void stopUpdates();

  /**
   * This method and the next two have empty bodies, so unless a subclass overrides them, the call
   * returns without settling the promise.
   */
  @ReactMethod
  public void sensorsAccess(Promise promise) { }

  @ReactMethod
  public void hasSystemCompass(Promise promise) { }

  @ReactMethod
  public void openSystemCompass(Promise promise) { }
}
