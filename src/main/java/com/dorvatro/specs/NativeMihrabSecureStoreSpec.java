/*
 * Declares the MihrabSecureStore module: string key-value setItem, getItem and removeItem, all
 * abstract and all answered asynchronously through a Promise.
 */
package com.dorvatro.specs;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeMihrabSecureStoreSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "MihrabSecureStore";

  public NativeMihrabSecureStoreSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  /**
   * Values are strings only; any other JS type has to be turned into a string first to fit this
   * signature.
   */
  @ReactMethod
  public abstract void setItem(String key, String value, Promise promise);

  @ReactMethod
  public abstract void getItem(String key, Promise promise);

  @ReactMethod
  public abstract void removeItem(String key, Promise promise);
}
