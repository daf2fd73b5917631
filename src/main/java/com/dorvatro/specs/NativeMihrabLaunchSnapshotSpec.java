/*
 * Declares the JS-facing contract of the MihrabLaunchSnapshot native module as abstract methods a
 * subclass must implement. Every method is fire-and-forget except getShownState, which blocks the
 * JS thread and returns a string directly.
 */
package com.dorvatro.specs;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeMihrabLaunchSnapshotSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "MihrabLaunchSnapshot";

  public NativeMihrabLaunchSnapshotSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void setLookKey(String lookKey, boolean full);

  @ReactMethod
  public abstract void captureNow(String lookKey, double width, double height);

  @ReactMethod
  public abstract void crossfade(double durationMs);

  /**
   * Runs synchronously on the JS thread, so the implementation's return value reaches JS at once,
   * and a slow implementation stalls JS until it returns.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getShownState();

  @ReactMethod
  public abstract void setHeroState(double t, double totalMs, boolean attached);

  @ReactMethod
  public abstract void setEligible(boolean eligible);

  @ReactMethod
  public abstract void hide();
}
