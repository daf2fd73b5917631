/*
 * Declares the SystemClock module, which exports is24Hour and timeZone as constants and offers
 * reads over a Promise. A subclass fills the constants map; getConstants returns it and, in debug
 * or internal builds, throws unless the keys are exactly those two. readIs24Hour is abstract,
 * while readNetworkCountryIso and readTimeZone have empty bodies a subclass may override.
 */
package com.dorvatro.specs;

import androidx.annotation.NonNull;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.common.build.ReactBuildConfig;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

public abstract class NativeSystemClockSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "SystemClock";

  public NativeSystemClockSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  /**
   * Must hold is24Hour and timeZone and nothing else, or the debug check in getConstants throws.
   */
  public abstract Map<String, Object> getTypedExportedConstants();

  @Override
  @DoNotStrip
  public final Map<String, Object> getConstants() {
    final Map<String, Object> constants = getTypedExportedConstants();
    boolean isDebugModule = ReactBuildConfig.DEBUG || ReactBuildConfig.IS_INTERNAL_BUILD;
    if (isDebugModule) {
      HashSet<String> obligatoryFlowConstants = new HashSet<>(
          Arrays.asList(
          "is24Hour",
          "timeZone"));
      HashSet<String> deprecatedFlowConstants = new HashSet<>();
      HashSet<String> keys = new HashSet<>(constants.keySet());
      keys.removeAll(obligatoryFlowConstants);
      keys.removeAll(deprecatedFlowConstants);
      // Any extra key throws, e.g. {is24Hour, timeZone, locale} leaves {locale}.
      if (!keys.isEmpty()) {
        throw new IllegalStateException(String.format("Native Module Flow doesn't declare constants: %s", keys));
      }
      // What is left after removing the map's keys is what the map lacks, e.g. a map with only
      // is24Hour leaves {timeZone}.
      obligatoryFlowConstants.removeAll(constants.keySet());
      // A map missing timeZone throws here, naming it; release builds skip both checks.
      if (!obligatoryFlowConstants.isEmpty()) {
        throw new IllegalStateException(String.format("Native Module doesn't fill in constants: %s", obligatoryFlowConstants));
      }
    }
    return constants;
  }

  @ReactMethod
  public void readNetworkCountryIso(Promise promise) {
  }

  @ReactMethod
  public void readTimeZone(Promise promise) {
  }

  @ReactMethod
  public abstract void readIs24Hour(Promise promise);
}
