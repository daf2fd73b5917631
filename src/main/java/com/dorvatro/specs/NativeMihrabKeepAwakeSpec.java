/*
 * Abstract TurboModule base named "MihrabKeepAwake". It declares two abstract bridge methods that
 * take no arguments and return nothing to JavaScript, so the subclass handles the matching of
 * activate and deactivate calls.
 */
package com.dorvatro.specs;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeMihrabKeepAwakeSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "MihrabKeepAwake";

  public NativeMihrabKeepAwakeSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void activate();

  @ReactMethod
  public abstract void deactivate();
}
