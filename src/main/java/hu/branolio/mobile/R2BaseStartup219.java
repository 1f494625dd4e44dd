/*
 * Runs a loader only when a readiness check fails, returning false if already ready, true after a
 * successful load, and failing if still not ready afterwards.
 */
package hu.branolio.mobile;

import java.io.IOException;

/** Pure startup policy for "already ready"/"loaded base"/"not ready" states. */
final class R2BaseStartup219 {
    interface Ready { boolean get() throws IOException; }
    interface Load { void run() throws IOException; }

    static boolean ensure(Ready ready, Load load) throws IOException {
        if (ready.get()) return false;
        load.run();
        if (!ready.get()) throw new IOException("UPDATE_BASE_NOT_READY");
        return true;
    }

    private R2BaseStartup219() {}
}
