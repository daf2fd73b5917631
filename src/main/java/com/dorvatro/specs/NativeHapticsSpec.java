/*
 * Abstract TurboModule base named "Haptics" with three bridge methods that take no Promise or
 * callback. JavaScript therefore gets nothing back from any of them.
 */
package com.dorvatro.specs;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeHapticsSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "Haptics";

  public NativeHapticsSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * style is passed as a plain string, so the subclass decides which values it accepts.
   */
  @ReactMethod
  public abstract void impact(String style);

  @ReactMethod
  public abstract void selectionTick();

  @ReactMethod
  public abstract void prepare();
}
