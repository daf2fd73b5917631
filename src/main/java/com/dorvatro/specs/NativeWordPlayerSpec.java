/*
 * Declares the abstract React Native module named WordPlayer; a subclass implements play and stop,
 * each of which gets a Promise for passing its result back to JavaScript.
 */
package com.dorvatro.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeWordPlayerSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "WordPlayer";

  public NativeWordPlayerSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void play(String text, double rate, double pitch, Promise promise);

  @ReactMethod
  public abstract void stop(Promise promise);
}
