/*
 * Declares the MushafFont module: both methods take font bytes as a base64 string and report back
 * through a Promise, with registerFont also taking a family name.
 */
package com.dorvatro.specs;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeMushafFontSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "MushafFont";

  public NativeMushafFontSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void registerFont(String fontFamily, String base64Data, Promise promise);

  /**
   * Shares the base64 input of registerFont but takes no family name.
   */
  @ReactMethod
  public abstract void isValidFont(String base64Data, Promise promise);
}
