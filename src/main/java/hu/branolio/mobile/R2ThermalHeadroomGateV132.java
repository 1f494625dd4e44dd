package hu.branolio.mobile;

/**
 * Asks the platform for thermal headroom at most once an interval, since it answers NaN when
 * asked too often, and keeps the last value in between.
 */
final class R2ThermalHeadroomGateV132 {
    static final long INTERVAL_MS = 2_000L;
    private boolean probed;
    private long last;
    private float value = -1f;

    boolean due(long now) { return !probed || now - last >= INTERVAL_MS; }

    void record(long now, float headroom) { probed = true; last = now; value = headroom; }

    /** -1 before any probe. */
    float value() { return value; }
}
