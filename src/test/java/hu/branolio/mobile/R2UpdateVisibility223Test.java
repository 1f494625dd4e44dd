/*
 * Checks visible(phase, nativeMode): null, ready and bundled stay hidden even in native mode, the
 * error and install-related phases show even outside it, and download shows only in native mode.
 */
package hu.branolio.mobile;

import static hu.branolio.mobile.R2UpdateVisibility223.visible;
import static org.junit.Assert.*;

import org.junit.Test;

public class R2UpdateVisibility223Test {
    @Test public void finishedPhasesHideInstallAndErrorPhasesShowOthersFollowNativeMode() {
        for (String p : new String[] {null, "ready", "bundled"}) assertFalse(visible(p, true));
        for (String p : "error cancelled apk-ready install-permission installing install-requested waiting-approval restarting".split(" "))
            assertTrue(visible(p, false));
        assertTrue(visible("download", true) && !visible("download", false));
    }
}
