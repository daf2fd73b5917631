/*
 * Declares the NowPlayingState module with one fire-and-forget setState that passes a single
 * string from JS and returns nothing.
 */
package com.dorvatro.specs;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeNowPlayingStateSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NowPlayingState";

  public NativeNowPlayingStateSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  /**
   * Void with no Promise, so JS cannot observe whether the state was applied.
   */
  @ReactMethod
  public abstract void setState(String state);
}
