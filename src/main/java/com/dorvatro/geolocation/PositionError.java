/*
 * Builds the map handed to JavaScript when a location request fails: the numeric code, an optional
 * message, and all four code constants copied in so script can compare the code without its own
 * table.
 */
package com.dorvatro.geolocation;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

public class PositionError {
  public static int PERMISSION_DENIED = 1;
  public static int POSITION_UNAVAILABLE = 2;
  public static int TIMEOUT = 3;
  public static int ACTIVITY_NULL = 4;

  public static WritableMap buildError(int code, String message) {
    WritableMap errorObj = Arguments.createMap();
    errorObj.putInt("code", code);
    // A null message leaves the key out of the map instead of storing null.
    if (message != null) {
      errorObj.putString("message", message);
    }
    // expose enums from package
    errorObj.putInt("PERMISSION_DENIED", PERMISSION_DENIED);
    errorObj.putInt("POSITION_UNAVAILABLE", POSITION_UNAVAILABLE);
    errorObj.putInt("TIMEOUT", TIMEOUT);
    errorObj.putInt("ACTIVITY_NULL", ACTIVITY_NULL);
    return errorObj;
  }
}
