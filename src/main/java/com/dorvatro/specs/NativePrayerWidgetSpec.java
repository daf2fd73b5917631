/*
 * Declares the PrayerWidget module that JS reaches by NAME. Six methods are abstract and must be
 * implemented: data, sky schedule, UI hints and two queue takes. The rest, for widget appearance,
 * previews and display settings, have empty bodies, so a subclass overrides only those it supports
 * and the others do nothing when called.
 */
package com.dorvatro.specs;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativePrayerWidgetSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "PrayerWidget";

  public NativePrayerWidgetSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void setData(String dataJson, Promise promise);

  @ReactMethod
  public abstract void setDataV2(String dataJson, String healthJson, Promise promise);

  @ReactMethod
  public abstract void setWidgetSkySchedule(String skyJson, Promise promise);

  /**
   * takeLogQueue and takeTasbihQueue take no input; their results come back only through the
   * Promise.
   */
  @ReactMethod
  public abstract void takeLogQueue(Promise promise);

  @ReactMethod
  public abstract void takeTasbihQueue(Promise promise);

  @ReactMethod
  public abstract void setUiHints(String jsonString, boolean isDark, Promise promise);

  /**
   * Empty default body: without an override the call returns at once and leaves promise untouched.
   */
  @ReactMethod
  public void renderPreviews(double size, Promise promise) {
  }

  @ReactMethod
  public void getAndroidWidgetAppearance(Promise promise) {
  }

  /**
   * glassOpacity is a JS number passed as double; the flags arrive as Java booleans.
   */
  @ReactMethod
  public void setAndroidWidgetAppearance(double glassOpacity, String appLook, String appLookKey, boolean isDark, boolean highContrast, Promise promise) {
  }

  @ReactMethod
  public void setAndroidWidgetAppLook(String appLook, String appLookKey, boolean isDark, boolean highContrast, Promise promise) {
  }

  @ReactMethod
  public void setAndroidWidgetBackground(String kind, String sky, Promise promise) {
  }

  @ReactMethod
  public void setAndroidWidgetSky(String kind, String sky, Promise promise) {
  }

  @ReactMethod
  public void setIosWidgetHighlightAppearance(String appLook, String appLookKey, boolean isDark, boolean highContrast, Promise promise) {
  }

  @ReactMethod
  public void setWidgetHighlightDynamic(boolean enabled, Promise promise) {
  }

  @ReactMethod
  public void getAndroidPrayerWidgetDisplay(Promise promise) {
  }

  /**
   * Numeric settings such as iqamahRequestsCount and iqamahFetchLimit arrive as JS numbers, hence
   * double.
   */
  @ReactMethod
  public void setAndroidPrayerWidgetDisplay(String layout, boolean separateNextSalah, boolean separatePreviousSalah, boolean showSunnahTimes, double iqamahRequestsCount, double iqamahFetchLimit, Promise promise) {
  }
}
