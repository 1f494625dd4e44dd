/*
 * Checks R2Network248.retry: transient failures repeat with growing pauses, and final codes stop
 * at once. A pause callback that throws ends the loop with its exception. status passes harmless
 * codes and throws on retryable or failing ones, and remaining gives bytes left.
 */
package hu.branolio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class R2Network248Test {
    /**
     * Every pause length retry asks for, in milliseconds, kept in call order.
     */
    private final List<Long> pauses = new ArrayList<>();
    /**
     * JUnit makes a new instance for each test, so the count starts at zero in each.
     */
    private int calls;

    /**
     * Calls 1 to 3 fail with a timeout, an HTTP 503 and a truncated body; each is retried. The
     * fourth call succeeds after three pauses, each longer than the one before.
     */
    @Test public void retriesTransientFailuresWithGrowingPauses() throws Exception {
        String value = R2Network248.retry(() -> {
            if (++calls == 1) throw new SocketTimeoutException("read timed out");
            if (calls == 2) R2Network248.status(503);
            if (calls == 3) throw new IOException("UPDATE_TRUNCATED");
            return "done";
        }, pauses::add);
        assertEquals("done", value);
        assertEquals(3, pauses.size());
        assertEquals(true, pauses.get(0) < pauses.get(1) && pauses.get(1) < pauses.get(2));
    }

    @Test public void finalCodesAndCancellationStopAtOnce() throws Exception {
        // UPDATE_RANGE is final: one call, no retry.
        try { R2Network248.retry(() -> { calls++; throw new IOException("UPDATE_RANGE"); }, pauses::add); fail(); }
        catch (IOException e) { assertEquals("UPDATE_RANGE", e.getMessage()); }
        assertEquals(1, calls);
        try {
            // A pause callback that throws ends retry with that exception, even though a 429 would
            // otherwise be retried.
            R2Network248.retry(() -> { R2Network248.status(429); return null; }, ms -> { throw new IOException("UPDATE_CANCELLED"); });
            fail();
        } catch (IOException e) { assertEquals("UPDATE_CANCELLED", e.getMessage()); }
        // Status 500 is retried and then surfaces as UPDATE_HTTP_500. The count goes from 1 to 5,
        // so four attempts are made.
        try { R2Network248.retry(() -> { calls++; R2Network248.status(500); return null; }, pauses::add); fail(); }
        catch (IOException e) { assertEquals("UPDATE_HTTP_500", e.getMessage()); }
        assertEquals(5, calls);
    }

    @Test public void statusAndRemaining() throws Exception {
        // Neither 404 nor 206 throws when passed to status.
        R2Network248.status(404);
        R2Network248.status(206);
        // 100 total with 40 done leaves 60. When done is past the total, 140 here, the full 100 is
        // returned.
        assertEquals(60, R2Network248.remaining(100, 40));
        assertEquals(100, R2Network248.remaining(100, 140));
    }
}
