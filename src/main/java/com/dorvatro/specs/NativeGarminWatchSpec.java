/*
 * Abstract TurboModule base named "GarminWatch". It declares nine abstract bridge methods covering
 * configuration, status, display options, device listing, installs and an immediate send. Each one
 * settles a Promise, so JavaScript awaits every call.
 */
package com.dorvatro.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeGarminWatchSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "GarminWatch";

  public NativeGarminWatchSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void configure(boolean enabled, String address, Promise promise);

  @ReactMethod
  public abstract void status(Promise promise);

  /**
   * flags arrives as a double, the bridge's only number type, so any integer use needs a
   * conversion in the subclass.
   */
  @ReactMethod
  public abstract void setOptions(double flags, Promise promise);

  @ReactMethod
  public abstract void setFahrenheit(boolean fahrenheit, Promise promise);

  /**
   * The accent is passed through as a string, and parsing or validating it is left to the
   * subclass.
   */
  @ReactMethod
  public abstract void setAccent(String accentHex, Promise promise);

  @ReactMethod
  public abstract void pairedDevices(Promise promise);

  @ReactMethod
  public abstract void installFace(Promise promise);

  @ReactMethod
  public abstract void installApp(String kind, Promise promise);

  @ReactMethod
  public abstract void sendNow(Promise promise);
}
