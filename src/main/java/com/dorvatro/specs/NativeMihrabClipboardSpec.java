/*
 * Abstract TurboModule base named "MihrabClipboard". It declares a setter and a getter for a
 * string value, and both answer JavaScript through a Promise.
 */
package com.dorvatro.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeMihrabClipboardSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "MihrabClipboard";

  public NativeMihrabClipboardSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void setString(String value, Promise promise);

  /**
   * The read takes no arguments, and the value reaches JavaScript only as whatever the subclass
   * resolves.
   */
  @ReactMethod
  public abstract void getString(Promise promise);
}
