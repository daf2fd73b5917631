/*
 * Defines the MihrabLiveActivity module that JS looks up by NAME, leaving each method abstract for
 * a subclass. Every method takes a Promise as its last argument, so JS gets an asynchronous result
 * that the implementation resolves or rejects.
 */
package com.dorvatro.specs;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeMihrabLiveActivitySpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "MihrabLiveActivity";

  public NativeMihrabLiveActivitySpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  /**
   * Payloads cross the bridge as JSON strings; display and displayV2 share this signature and
   * differ only by name here.
   */
  @ReactMethod
  public abstract void display(String payloadJson, Promise promise);

  @ReactMethod
  public abstract void displayV2(String payloadJson, Promise promise);

  @ReactMethod
  public abstract void cancel(Promise promise);

  @ReactMethod
  public abstract void promotionStatus(Promise promise);

  @ReactMethod
  public abstract void openPromotionSettings(Promise promise);

  @ReactMethod
  public abstract void clearAlertOverride(Promise promise);
}
