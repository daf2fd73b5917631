/*
 * Declares the PrayerBuildInfo module, which exposes only constants and no methods. A subclass
 * builds the map in getTypedExportedConstants; getConstants returns it to JS, first checking in
 * debug or internal builds that the keys are exactly deviceName, distribution and
 * firstInstallTime.
 */
package com.dorvatro.specs;

import androidx.annotation.NonNull;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.common.build.ReactBuildConfig;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

public abstract class NativePrayerBuildInfoSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "PrayerBuildInfo";

  public NativePrayerBuildInfoSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  /**
   * Must return all three declared keys and no others, or debug builds throw on the first read of
   * the constants.
   */
  public abstract Map<String, Object> getTypedExportedConstants();

  @Override
  @DoNotStrip
  public final Map<String, Object> getConstants() {
    final Map<String, Object> constants = getTypedExportedConstants();
    // Only DEBUG or IS_INTERNAL_BUILD runs the check; a release build returns the map as given,
    // even with missing or extra keys.
    boolean isDebugModule = ReactBuildConfig.DEBUG || ReactBuildConfig.IS_INTERNAL_BUILD;
    if (isDebugModule) {
      HashSet<String> obligatoryFlowConstants = new HashSet<>(
          Arrays.asList(
          "deviceName",
          "distribution",
          "firstInstallTime"));
      HashSet<String> deprecatedFlowConstants = new HashSet<>();
      HashSet<String> keys = new HashSet<>(constants.keySet());
      // Removing the declared keys leaves only the undeclared ones, e.g. {deviceName,
      // distribution} leaves an empty set and passes this first test.
      keys.removeAll(obligatoryFlowConstants);
      keys.removeAll(deprecatedFlowConstants);
      // The key set must match exactly: {deviceName, distribution, firstInstallTime, extra} leaves
      // {extra} and throws.
      if (!keys.isEmpty()) {
        throw new IllegalStateException(String.format("Native Module Flow doesn't declare constants: %s", keys));
      }
      obligatoryFlowConstants.removeAll(constants.keySet());
      // Leaving out firstInstallTime likewise throws, naming the gap.
      if (!obligatoryFlowConstants.isEmpty()) {
        throw new IllegalStateException(String.format("Native Module doesn't fill in constants: %s", obligatoryFlowConstants));
      }
    }
    return constants;
  }
}
