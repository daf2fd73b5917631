/*
 * Declares the MihrabVerticalBar module with a single abstract read, which a subclass answers
 * through the Promise instead of a return value.
 */
package com.dorvatro.specs;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeMihrabVerticalBarSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "MihrabVerticalBar";

  public NativeMihrabVerticalBarSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @NonNull
  public String getName() {
    // JS finds the module by this name, so changing NAME breaks the lookup from JS.
    return NAME;
  }

  @ReactMethod
  public abstract void read(Promise promise);
}
