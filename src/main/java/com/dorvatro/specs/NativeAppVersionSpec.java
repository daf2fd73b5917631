/*
 * Abstract TurboModule base named "AppVersion" that exposes constants rather than methods. A
 * subclass builds the map, and getConstants passes it on to React Native, checking its keys first
 * in debug or internal builds.
 */
package com.dorvatro.specs;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.common.build.ReactBuildConfig;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class NativeAppVersionSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "AppVersion";

  public NativeAppVersionSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * The subclass fills this map, and it must hold exactly buildNumber and versionName, because no
   * optional keys are declared.
   */
  public abstract Map<String, Object> getTypedExportedConstants();

  /**
   * In debug or internal builds, the map's keys are checked against the declared ones, and any
   * mismatch throws instead of returning the map. Release builds return the map unchecked.
   */
  @Override
  public final Map<String, Object> getConstants() {
    final Map<String, Object> constants = getTypedExportedConstants();
    
    if (ReactBuildConfig.DEBUG || ReactBuildConfig.IS_INTERNAL_BUILD) {
      final Set<String> obligatoryKeys = new HashSet<>(Arrays.asList("buildNumber", "versionName"));
      final Set<String> optionalKeys = new HashSet<>();
      final Set<String> keys = new HashSet<>(constants.keySet());
    
      // Whatever survives both removals is an undeclared extra: for example {buildNumber,
      // versionName, foo} leaves {foo} and throws.
      keys.removeAll(obligatoryKeys);
      keys.removeAll(optionalKeys);

      if (!keys.isEmpty()) {
        throw new IllegalStateException(String.format("Native Module Flow doesn't declare constants: %s", keys));
      }

      // The set is empty at this point, so refilling it with the required keys and removing the
      // map's keys leaves only the missing ones: a map with only versionName leaves {buildNumber}.
      keys.addAll(obligatoryKeys);
      keys.removeAll(constants.keySet());

      if (!keys.isEmpty()) {
        throw new IllegalStateException(String.format("Native Module doesn't fill in constants: %s", keys));
      }
    }
    
    return constants;
  }
}
