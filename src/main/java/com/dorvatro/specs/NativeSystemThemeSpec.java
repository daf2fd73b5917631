/*
 * Declares the SystemTheme module: two fire-and-forget commands and four blocking synchronous
 * getters that return their value straight to JS.
 */
package com.dorvatro.specs;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeSystemThemeSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "SystemTheme";

  public NativeSystemThemeSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void setNavigationBarStyle(boolean isDark);

  @ReactMethod
  public abstract void restartApp();

  /**
   * Each blocking method runs on the JS thread, which waits until it returns.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getColorScheme();

  /**
   * Returns a boxed Boolean, unlike the primitive double of buttonNavigationHeight, so null is a
   * possible value.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract Boolean isButtonNavigation();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double buttonNavigationHeight();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String resolveAccentHex();
}
