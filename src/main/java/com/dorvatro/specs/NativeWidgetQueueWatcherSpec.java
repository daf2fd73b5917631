/*
 * Declares the abstract React Native module that JavaScript finds under the name
 * WidgetQueueWatcher; a concrete subclass must supply the two listener bookkeeping methods called
 * over the bridge.
 */
package com.dorvatro.specs;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeWidgetQueueWatcherSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "WidgetQueueWatcher";

  public NativeWidgetQueueWatcherSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void addListener(String eventName);

  @ReactMethod
  public abstract void removeListeners(double count);
}
