/*
 * Abstract TurboModule base named "AudioRouteWatcher" whose only bridge methods are the
 * addListener/removeListeners pair. React Native's event emitter calls these when JavaScript
 * subscribes and unsubscribes.
 */
package com.dorvatro.specs;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeAudioRouteWatcherSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "AudioRouteWatcher";

  public NativeAudioRouteWatcherSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void addListener(String eventName);

  /**
   * count is a double because JavaScript numbers cross the bridge as doubles.
   */
  @ReactMethod
  public abstract void removeListeners(double count);
}
