/*
 * Abstract TurboModule base registered as "AdhanPlayer". A subclass supplies the four bridge
 * methods. Each one receives a Promise, so every call finishes asynchronously when the subclass
 * resolves or rejects it.
 */
package com.dorvatro.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeAdhanPlayerSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this string, and JavaScript finds the module by this exact name, so renaming
   * it breaks that lookup.
   */
  public static final String NAME = "AdhanPlayer";

  public NativeAdhanPlayerSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void play(String slug, Promise promise);

  @ReactMethod
  public abstract void playPath(String path, Promise promise);

  @ReactMethod
  public abstract void stop(Promise promise);

  @ReactMethod
  public abstract void isPlaying(Promise promise);
}
