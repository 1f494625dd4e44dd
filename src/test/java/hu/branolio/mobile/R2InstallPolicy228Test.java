/*
 * Pins the cases in which R2InstallPolicy228.requireConfirmation may skip the user's confirmation,
 * and when R2UpdateFlow201.automatic starts an install by itself. Only the first two argument sets
 * here skip confirmation. Either of the first two flags set, a false last flag, or the other level
 * pairs shown all require it.
 */
package hu.branolio.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class R2InstallPolicy228Test {
    @Test public void confirmationUnlessThePlatformUpdatesSilently() {
        assertFalse(R2InstallPolicy228.requireConfirmation(false, false, 34, 34, true));
        assertFalse(R2InstallPolicy228.requireConfirmation(false, false, 31, 29, true));
        assertTrue(R2InstallPolicy228.requireConfirmation(true, false, 34, 34, true));
        assertTrue(R2InstallPolicy228.requireConfirmation(false, true, 34, 34, true));
        assertTrue(R2InstallPolicy228.requireConfirmation(false, false, 30, 34, true));
        assertTrue(R2InstallPolicy228.requireConfirmation(false, false, 34, 30, true));
        assertTrue(R2InstallPolicy228.requireConfirmation(false, false, 35, 32, true));
        assertTrue(R2InstallPolicy228.requireConfirmation(false, false, 34, 34, false));
    }

    @Test public void automaticInstallOnceForAReadyApkWithoutError() {
        // An automatic install needs state "apk-ready", an empty error and a false last argument.
        // Changing any one of these blocks it.
        assertTrue(R2UpdateFlow201.automatic("apk-ready", "", false));
        assertFalse(R2UpdateFlow201.automatic("apk-ready", "", true));
        assertFalse(R2UpdateFlow201.automatic("apk-ready", "UPDATE_INSTALL_ABORTED", false));
        assertFalse(R2UpdateFlow201.automatic("verify", "", false));
    }
}
