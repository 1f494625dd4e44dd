/*
 * Checks that bracketed locale tokens are replaced from a lookup. Any token left unresolved, or
 * any input past the length or token-count limits, marks the result incomplete.
 */
package hu.branolio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import org.junit.Test;

public class R2LocaleTokensTest {
    private static final Map<String, String> TABLE = Map.of("LC:1", "Captain $1", "LS:20", "the [ENTER]harbor");
    /**
     * Joins category and key with a colon. Keys missing from TABLE return null, which stands for
     * an unknown entry.
     */
    private static final R2LocaleTokens.Lookup LOOKUP = (category, key) -> TABLE.get(category + ":" + key);

    /**
     * Inserted values are not expanded again: "$1" and "[ENTER]" from the table reach the output
     * as written.
     */
    @Test public void expandsBothTables() {
        R2LocaleTokens.Result result = R2LocaleTokens.expand("[LC;1] at [LS;20].", LOOKUP);
        assertEquals("Captain $1 at the [ENTER]harbor.", result.text);
        assertTrue(result.complete);
    }

    @Test public void missingKeyLeftoverTokenAndBoundsAreIncomplete() {
        // A key the lookup lacks empties the text rather than leaving a gap.
        R2LocaleTokens.Result missing = R2LocaleTokens.expand("[LC;2]", LOOKUP);
        assertEquals("", missing.text);
        assertFalse(missing.complete);
        // An eight-digit key is not taken as a token, so the text stays as written but is still
        // flagged incomplete.
        R2LocaleTokens.Result leftover = R2LocaleTokens.expand("[LC;12345678] x", LOOKUP);
        assertEquals("[LC;12345678] x", leftover.text);
        assertFalse(leftover.complete);
        // One character over 256 KiB of input, or 513 tokens, is past the limits.
        assertFalse(R2LocaleTokens.expand("x".repeat(256 * 1024 + 1), LOOKUP).complete);
        assertFalse(R2LocaleTokens.expand("[LC;1]".repeat(513), LOOKUP).complete);
    }
}
