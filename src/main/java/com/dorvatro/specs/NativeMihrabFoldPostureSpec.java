/*
 * Abstract TurboModule base named "MihrabFoldPosture". It pairs event listener registration with a
 * one-shot read answered by Promise, so JavaScript can either subscribe or ask once.
 */
package com.dorvatro.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeMihrabFoldPostureSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "MihrabFoldPosture";

  public NativeMihrabFoldPostureSpec(ReactApplicationContext reactContext) {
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
   * This is the only method here that returns a value, and it does so through the promise.
   */
  @ReactMethod
  public abstract void read(Promise promise);
}
