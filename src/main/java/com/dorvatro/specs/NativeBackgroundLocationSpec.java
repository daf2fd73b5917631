/*
 * Abstract TurboModule base named "BackgroundLocation". It declares an enable switch and a status
 * query, both answered by Promise, along with event listener registration and calls that pass a
 * place as latitude and longitude.
 */
package com.dorvatro.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeBackgroundLocationSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "BackgroundLocation";

  public NativeBackgroundLocationSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void setEnabled(boolean enabled, Promise promise);

  @ReactMethod
  public abstract void addListener(String eventName);

  @ReactMethod
  public abstract void removeListeners(double count);

  @ReactMethod
  public abstract void status(Promise promise);

  @ReactMethod
  public abstract void confirmPlace();

  @ReactMethod
  public abstract void setPlace(double latitude, double longitude);

  /**
   * Unlike the abstract methods above, this method and the next two have empty default bodies. A
   * subclass need not override them, and without an override the call returns without touching the
   * promise.
   */
  @ReactMethod
  public void requestAlways(Promise promise) { }

  @ReactMethod
  public void takePending(Promise promise) { }

  @ReactMethod
  public void finish() { }
}
