/*
 * Checks the English and Hungarian titles for local verification stages, and the hint that changes
 * once a stage stalls.
 */
package hu.branolio.mobile;

import static hu.branolio.mobile.R2LocalProgress230.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class R2LocalProgress230Test {
    @Test public void stagesHaveTitlesAndStallingChangesTheHint() {
        // An unknown stage such as "x" gets an empty title, which leaves the trailing separator.
        assertEquals("Verifying prepared app|Checking downloaded update|Preparing the small app update|Checking installed app|",
            String.join("|", title("package", true), title("patch", true), title("assemble", true), title("installed", true), title("x", true)));
        assertEquals("Letöltött javítás ellenőrzése", title("patch", false));
        // Both arguments true give the English stalled hint, while both false give the Hungarian
        // one.
        assertTrue(hint(true, true).startsWith("Local verification has not advanced"));
        assertTrue(hint(false, false).startsWith("Helyi művelet"));
    }
}
