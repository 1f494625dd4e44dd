/*
 * Robolectric test of R2AndroidPower.sample. A shadow PowerManager returns whatever headroom the
 * test sets, and advancing the system clock exposes the two-second probe gate.
 */
package hu.branolio.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.PowerManager;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = R2AndroidPowerTest.Headroom.class)
public class R2AndroidPowerTest {
    @Implements(PowerManager.class)
    public static class Headroom extends ShadowPowerManager {
        /**
         * Static, so the test can change the answer between samples.
         */
        static float value;
        @Implementation protected float getThermalHeadroom(int seconds) { return value; }
    }

    private static String headroom(Activity a, float next, long afterMs) {
        Headroom.value = next;
        ShadowSystemClock.advanceBy(Duration.ofMillis(afterMs));
        // Pulls the headroom field's text out of the sample JSON.
        return R2AndroidPower.sample(a).replaceAll(".*headroom\":(.*),.*", "$1");
    }

    @Test public void sampleReportsPowerSaveThermalStatusAndGatedHeadroom() {
        Activity a = Robolectric.setupActivity(Activity.class);
        ShadowPowerManager power = shadowOf(a.getSystemService(PowerManager.class));
        power.setIsPowerSaveMode(true);
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        Headroom.value = 0.5f;
        // The first sample probes at once; status SEVERE is reported as its constant 3.
        assertEquals("{\"api\":35,\"thermalStatus\":3,\"headroom\":0.5,\"powerSave\":true}", R2AndroidPower.sample(a));
        // 1999 ms after the probe the gate is still closed, so the cached 0.5 is returned.
        assertEquals("0.5", headroom(a, 0.75f, 1999));
        // One more millisecond reaches the 2000 ms interval and a new probe reads 0.75.
        assertEquals("0.75", headroom(a, 0.75f, 1));
        // A NaN answer from the platform is reported as -1.0.
        assertEquals("-1.0", headroom(a, Float.NaN, 2000));
    }
}
