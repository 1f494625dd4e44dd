/*
 * Pure gating checks, used in no fixed order. eligible needs base ≤ version < target ≤
 * resourceVersion, and passive needs an OFFER route with no pending, active or native-host flag.
 */
package hu.branolio.mobile;

final class R2Warm249 {
    static final long MIB = 1024L * 1024L;
    static final long MAX_PATCH = 16L * MIB;

    static boolean eligible(int version, int base, int target, int resourceVersion) {
        return version >= base
            && version < target
            && target <= resourceVersion;
    }

    static boolean passive(R2Offer248.Route route, boolean pending, boolean active, boolean nativeHost) {
        return route == R2Offer248.Route.OFFER && !pending && !active && !nativeHost;
    }

    /**
     * Example: a 16 MiB patch passes only if at least 80 MiB is available, while a 17 MiB patch
     * fails whatever the space.
     */
    static boolean room(long package_, long patch, long available, boolean enabled) {
        return enabled && package_ > 0L && package_ <= 128L * MIB
            && patch > 0L && patch <= MAX_PATCH
            && available >= patch + 64L * MIB;
    }

    private R2Warm249() {}
}
