/*
 * Declares the MihrabPdf module contract: asynchronous info, page rendering and cache clearing,
 * each settled through a Promise by the subclass.
 */
package com.dorvatro.specs;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeMihrabPdfSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "MihrabPdf";

  public NativeMihrabPdfSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void info(String path, Promise promise);

  /**
   * JS numbers arrive as doubles, so page and targetWidth are doubles here even when whole numbers
   * are passed, e.g. page 3 arrives as 3.0.
   */
  @ReactMethod
  public abstract void renderPage(String path, double page, double targetWidth, Promise promise);

  @ReactMethod
  public abstract void clearCache(Promise promise);
}
