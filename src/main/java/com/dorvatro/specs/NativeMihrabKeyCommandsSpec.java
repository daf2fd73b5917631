/*
 * Abstract TurboModule base named "MihrabKeyCommands". It declares event listener registration
 * plus one switch, and none of these bridge methods returns a value to JavaScript.
 */
package com.dorvatro.specs;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeMihrabKeyCommandsSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "MihrabKeyCommands";

  public NativeMihrabKeyCommandsSpec(ReactApplicationContext reactContext) {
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
   * This is fire-and-forget: the flag is passed through, and the call gives no confirmation back.
   */
  @ReactMethod
  public abstract void setArrowPriority(boolean enabled);
}
