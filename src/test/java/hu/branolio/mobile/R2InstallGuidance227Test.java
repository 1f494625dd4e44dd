/*
 * Tests diagnostic and hint. diagnostic strips the "UPDATE_" prefix from well-formed codes and
 * adds the API level and version. It gives UPDATE_ERROR for malformed codes and the fallback for
 * an empty code. hint picks a message from the phase, the code and a language flag.
 */
package hu.branolio.mobile;

import static hu.branolio.mobile.R2InstallGuidance227.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class R2InstallGuidance227Test {
    @Test public void diagnosticKeepsOnlyWellFormedCodes() {
        // An empty code returns the last argument as it is.
        assertEquals("f", diagnostic("", 30, 5, "f"));
        assertEquals("INSTALL_BLOCKED · API30 · v5", diagnostic("UPDATE_INSTALL_BLOCKED", 30, 5, "f"));
        // A bare prefix, lowercase letters, or 49 characters after the prefix all count as
        // malformed.
        for (String bad : new String[] {"UPDATE_", "UPDATE_lower", "UPDATE_" + "A".repeat(49)})
            assertEquals("UPDATE_ERROR · API30 · v5", diagnostic(bad, 30, 5, "f"));
    }

    @Test public void hintChecksConfirmationThenPhaseThenOtherReasons() {
        assertTrue(hint("install-permission", "UPDATE_INSTALL_CONFIRMATION", true, "f").startsWith("Open the Android installer"));
        assertTrue(hint("install-permission", "UPDATE_INSTALL_BLOCKED", true, "f").startsWith("Allow NewPirates"));
        assertTrue(hint("apk-ready", "UPDATE_INSTALL_ABORTED", true, "f").startsWith("Android did not finish"));
        // A false third argument selects the Hungarian text.
        assertTrue(hint("apk-ready", "UPDATE_INSTALL_DEVELOPER", false, "f").startsWith("Az Android letiltotta"));
        // A code without a specific message returns the fallback argument.
        assertEquals("f", hint("apk-ready", "UPDATE_APK_HASH", true, "f"));
    }
}
