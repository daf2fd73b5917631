/*
 * Abstract TurboModule base named "FullScreenAlarm". It declares two abstract bridge methods, and
 * a subclass must implement both, answering each one asynchronously through its Promise.
 */
package com.dorvatro.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeFullScreenAlarmSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "FullScreenAlarm";

  public NativeFullScreenAlarmSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * The promise is the only channel back to JavaScript, so the subclass must resolve or reject it.
   */
  @ReactMethod
  public abstract void canUse(Promise promise);

  @ReactMethod
  public abstract void openSettings(Promise promise);
}
