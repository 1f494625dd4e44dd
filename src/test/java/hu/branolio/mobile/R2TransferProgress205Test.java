/*
 * Checks that R2TransferProgress205 reports a rate only while downloading, measured over recent
 * samples. Stale samples, a drop in bytes done and reset all give 0.
 */
package hu.branolio.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class R2TransferProgress205Test {
    private static final long S = 1_000_000_000L;

    @Test public void rateOverTheRecentWindowOnlyWhileDownloading() {
        R2TransferProgress205 progress = new R2TransferProgress205();
        // The arguments are bytes done, total, stage and time in nanoseconds.
        progress.update(0, 1000, "download", 0);
        progress.update(4000, 9000, "download", 2 * S);
        // 4000 bytes in 2 s is 2000 B/s, and any stage other than download reports 0.
        assertEquals(2000, progress.rate("download", 2 * S));
        assertEquals(0, progress.rate("verify", 2 * S));
        progress.update(20000, 90000, "download", 10 * S);
        progress.update(26000, 90000, "download", 12 * S);
        // Only the samples at 10 s and 12 s count: (26000-20000)/2 = 3000. Counting back to 2 s
        // would have given 2200.
        assertEquals(3000, progress.rate("download", 12 * S));
        // 8 s after the last sample, the rate falls to 0.
        assertEquals(0, progress.rate("download", 20 * S));
        // Bytes done dropping from 26000 to 100 means a new transfer, so earlier samples no longer
        // count.
        progress.update(100, 500, "download", 13 * S);
        assertEquals(0, progress.rate("download", 13 * S));
        progress.update(900, 500, "download", 14 * S);
        progress.reset();
        assertEquals(0, progress.rate("download", 14 * S));
    }
}
