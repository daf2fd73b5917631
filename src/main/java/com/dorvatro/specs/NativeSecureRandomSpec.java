/*
 * Declares the SecureRandom module with one abstract bytes method whose result arrives through a
 * Promise.
 */
package com.dorvatro.specs;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeSecureRandomSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "SecureRandom";

  public NativeSecureRandomSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  /**
   * length comes from a JS number and so arrives as a double, e.g. 16 becomes 16.0.
   */
  @ReactMethod
  public abstract void bytes(double length, Promise promise);
}
