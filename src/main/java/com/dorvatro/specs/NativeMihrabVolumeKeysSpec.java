/*
 * Declares the MihrabVolumeKeys module: setCaptured passes a boolean from JS, and addListener and
 * removeListeners are the pair React Native's event emitter calls when JS subscribes and
 * unsubscribes.
 */
package com.dorvatro.specs;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeMihrabVolumeKeysSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "MihrabVolumeKeys";

  public NativeMihrabVolumeKeysSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void setCaptured(boolean captured);

  @ReactMethod
  public abstract void addListener(String eventName);

  /**
   * count arrives as a JS number, hence double; it is the number of listeners being removed.
   */
  @ReactMethod
  public abstract void removeListeners(double count);
}
