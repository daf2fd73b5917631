/*
 * Declares the SyncFolder module for picking, checking and forgetting folders and for listing,
 * reading, writing and removing named files in them. All methods but saveFile are abstract;
 * saveFile has an empty body, so a subclass need not provide it. Every call reports back through a
 * Promise.
 */
package com.dorvatro.specs;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeSyncFolderSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "SyncFolder";

  public NativeSyncFolderSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void pickFile(Promise promise);

  /**
   * Concrete with an empty body, unlike its neighbours, so a subclass that leaves it out still
   * compiles.
   */
  @ReactMethod
  public void saveFile(String folder, String fileName, String contents, Promise promise) {
  }

  @ReactMethod
  public abstract void hasAccess(String path, Promise promise);

  @ReactMethod
  public abstract void defaultFolder(Promise promise);

  @ReactMethod
  public abstract void pick(Promise promise);

  @ReactMethod
  public abstract void forget(String path, Promise promise);

  /**
   * Files are addressed by a folder string plus a name, not by a single path.
   */
  @ReactMethod
  public abstract void list(String folder, Promise promise);

  @ReactMethod
  public abstract void read(String folder, String name, Promise promise);

  @ReactMethod
  public abstract void write(String folder, String name, String contents, Promise promise);

  @ReactMethod
  public abstract void remove(String folder, String name, Promise promise);
}
