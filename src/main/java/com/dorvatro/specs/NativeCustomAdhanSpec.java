/*
 * Abstract TurboModule base named "CustomAdhan". Every bridge method here answers through a
 * Promise. The first four are abstract, and the three channel and sound methods at the end are
 * optional overrides.
 */
package com.dorvatro.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeCustomAdhanSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "CustomAdhan";

  public NativeCustomAdhanSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void pick(Promise promise);

  @ReactMethod
  public abstract void remove(Promise promise);

  @ReactMethod
  public abstract void current(Promise promise);

  /**
   * The channel is identified by the string the caller passes, and the subclass decides what
   * ensuring it means.
   */
  @ReactMethod
  public abstract void ensureChannel(String id, Promise promise);

  /**
   * This method and the next two have empty default bodies, so without an override the promise is
   * left untouched.
   */
  @ReactMethod
  public void ensureAlarmChannel(String id, String name, String soundUri, Promise promise) { }

  @ReactMethod
  public void deleteChannel(String id, Promise promise) { }

  @ReactMethod
  public void pickSystemSound(String alarm, Promise promise) { }
}
