/*
 * Declares the MihrabRotationCover module with three fire-and-forget methods and one exported
 * constant. A subclass supplies the constants through getTypedExportedConstants; getConstants
 * wraps that call and, in debug or internal builds, checks that the map's keys are exactly the
 * declared set before handing the map to JS.
 */
package com.dorvatro.specs;

import androidx.annotation.NonNull;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.common.build.ReactBuildConfig;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

public abstract class NativeMihrabRotationCoverSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "MihrabRotationCover";

  public NativeMihrabRotationCoverSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  /**
   * Supplies the constants JS reads; its key set must be exactly {enabled}, or debug builds throw
   * from getConstants.
   */
  public abstract Map<String, Object> getTypedExportedConstants();

  @Override
  @DoNotStrip
  public final Map<String, Object> getConstants() {
    final Map<String, Object> constants = getTypedExportedConstants();
    // Release builds skip the check and return whatever map the subclass built; in debug builds a
    // null map fails at keySet() with a NullPointerException.
    boolean isDebugModule = ReactBuildConfig.DEBUG || ReactBuildConfig.IS_INTERNAL_BUILD;
    if (isDebugModule) {
      HashSet<String> obligatoryFlowConstants = new HashSet<>(
          Arrays.asList(
          "enabled"));
      // Empty, so no key is excused from the exact-match rule.
      HashSet<String> deprecatedFlowConstants = new HashSet<>();
      HashSet<String> keys = new HashSet<>(constants.keySet());
      keys.removeAll(obligatoryFlowConstants);
      keys.removeAll(deprecatedFlowConstants);
      // Any key beyond "enabled" throws, e.g. {enabled, x} leaves {x}.
      if (!keys.isEmpty()) {
        throw new IllegalStateException(String.format("Native Module Flow doesn't declare constants: %s", keys));
      }
      obligatoryFlowConstants.removeAll(constants.keySet());
      // A map without "enabled" also throws.
      if (!obligatoryFlowConstants.isEmpty()) {
        throw new IllegalStateException(String.format("Native Module doesn't fill in constants: %s", obligatoryFlowConstants));
      }
    }
    return constants;
  }

  @ReactMethod
  public abstract void arm(double threshold);

  @ReactMethod
  public abstract void lift(double progress);

  @ReactMethod
  public abstract void disarm();
}
