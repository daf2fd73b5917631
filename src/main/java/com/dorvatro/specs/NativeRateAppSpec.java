/*
 * Declares the RateApp module with a single fire-and-forget requestReview that takes no arguments
 * and returns nothing.
 */
package com.dorvatro.specs;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeRateAppSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "RateApp";

  public NativeRateAppSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  /**
   * No Promise parameter, so the call cannot report success or failure to JS.
   */
  @ReactMethod
  public abstract void requestReview();
}
