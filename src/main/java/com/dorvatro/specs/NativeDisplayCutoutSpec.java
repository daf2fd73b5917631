/*
 * Abstract TurboModule base named "DisplayCutout". It declares two abstract bridge queries, and
 * each one returns its answer to JavaScript through the Promise it receives.
 */
package com.dorvatro.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeDisplayCutoutSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "DisplayCutout";

  public NativeDisplayCutoutSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Both queries take only a promise, so any result comes solely from what the subclass resolves.
   */
  @ReactMethod
  public abstract void getCutout(Promise promise);

  @ReactMethod
  public abstract void getRoundedCorners(Promise promise);
}
