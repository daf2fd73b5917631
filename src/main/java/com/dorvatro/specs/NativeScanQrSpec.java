/*
 * Declares the ScanQr module: isAvailable and scan are abstract, and both report to JS through a
 * Promise.
 */
package com.dorvatro.specs;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeScanQrSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ScanQr";

  public NativeScanQrSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void isAvailable(Promise promise);

  /**
   * title, instructions and cancelLabel are plain strings from JS; the outcome returns only
   * through the Promise.
   */
  @ReactMethod
  public abstract void scan(String title, String instructions, String cancelLabel, Promise promise);
}
