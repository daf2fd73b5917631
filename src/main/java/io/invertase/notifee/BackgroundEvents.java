package io.invertase.notifee;

import android.os.Bundle;

public final class BackgroundEvents {

  public interface Gate {
    boolean wantsJavaScript(int eventType, Bundle eventBundle);
  }

  /**
   * volatile, so a gate set on one thread is seen by event threads.
   */
  private static volatile Gate gate;

  private BackgroundEvents() {}

  public static void setGate(Gate g) {
    gate = g;
  }

  // Without a gate, or when the gate fails, the event goes to JavaScript.
  public static boolean wantsJavaScript(int eventType, Bundle eventBundle) {
    // Read once, so a concurrent setGate(null) cannot strike between check and call.
    Gate g = gate;
    if (g == null) {
      return true;
    }
    try {
      return g.wantsJavaScript(eventType, eventBundle);
    } catch (Throwable t) {
      return true;
    }
  }
}
