package hu.branolio.mobile;

import java.util.ArrayDeque;

/** Download speed over the last few seconds. */
final class R2TransferProgress205 {
    private static final long WINDOW = 3_000_000_000L;
    private final ArrayDeque<long[]> samples = new ArrayDeque<>();

    /** A sample of another phase, or one that goes back (a new file), starts the window again. */
    synchronized void update(long done, long total, String phase, long nanos) {
        if (!"download".equals(phase) || (!samples.isEmpty() && done < samples.peekLast()[1])) samples.clear();
        if (!"download".equals(phase)) return;
        samples.addLast(new long[]{nanos, done});
        while (samples.size() > 2 && nanos - samples.peekFirst()[0] > WINDOW) samples.removeFirst();
    }

    synchronized void reset() { samples.clear(); }

    /** Bytes per second over the window; 0 outside state download or when no bytes came lately. */
    synchronized long rate(String state, long nanos) {
        if (!"download".equals(state) || samples.size() < 2 || nanos - samples.peekLast()[0] > WINDOW) return 0L;
        long[] first = samples.peekFirst(), last = samples.peekLast();
        long elapsed = Math.max(1L, last[0] - first[0]);
        return (last[1] - first[1]) * 1_000_000_000L / elapsed;
    }
}
