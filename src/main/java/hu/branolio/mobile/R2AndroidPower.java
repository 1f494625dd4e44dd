/*
 * Builds a small JSON object describing the device's power state: SDK level, thermal status,
 * thermal headroom and power-save mode. sample reads each value from PowerManager and calls the
 * API-29 and API-30 helper classes only on devices that have those methods. A missing activity or
 * service, or a thrown RuntimeException, leaves the value at -1 or false. Headroom reads go
 * through a shared gate, so the platform is probed only when the gate reports that a new reading
 * is due.
 */
package hu.branolio.mobile;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

/** Small power and thermal facts, degrading to "unavailable" where the API is absent. */
public final class R2AndroidPower {
  private R2AndroidPower() {}

  public static String sample(Activity activity) {
    int thermal = -1;
    float headroom = -1f;
    boolean powerSave = false;
    try {
      PowerManager power =
          activity == null ? null : (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
      if (power != null) {
        powerSave = power.isPowerSaveMode();
        if (Build.VERSION.SDK_INT >= 29) thermal = Api29.status(power);
        if (Build.VERSION.SDK_INT >= 30) headroom = Api30.headroom(power);
      }
    } catch (RuntimeException ignored) {
    }
    // NaN and infinite values would print as non-JSON tokens, so these and negative values are
    // reported as -1.
    if (Float.isNaN(headroom) || Float.isInfinite(headroom) || headroom < 0f) headroom = -1f;
    return "{\"api\":"
        + Build.VERSION.SDK_INT
        + ",\"thermalStatus\":"
        + thermal
        + ",\"headroom\":"
        + headroom
        + ",\"powerSave\":"
        + powerSave
        + "}";
  }

  @TargetApi(29)
  private static final class Api29 {
    static int status(PowerManager power) {
      try {
        return power.getCurrentThermalStatus();
      } catch (RuntimeException ignored) {
        return -1;
      }
    }
  }

  @TargetApi(30)
  private static final class Api30 {
    private static final R2ThermalHeadroomGateV132 THERMAL_GATE =
        new R2ThermalHeadroomGateV132();

    /**
     * synchronized keeps the due check and the record of one caller from interleaving with another
     * thread's probe.
     */
    static synchronized float headroom(PowerManager power) {
      long now = SystemClock.elapsedRealtime();
      if (THERMAL_GATE.due(now)) {
        float value;
        try {
          // Asks for the headroom forecast 10 seconds ahead.
          value = power.getThermalHeadroom(10);
        } catch (RuntimeException ignored) {
          // A failed probe is recorded as unavailable.
          value = -1f;
        }
        THERMAL_GATE.record(now, value);
      }
      return THERMAL_GATE.value();
    }
  }
}
