/*
 * Converts a package version code to an int, rejecting values below 1 or above Integer.MAX_VALUE.
 */
package hu.branolio.mobile;

import java.io.IOException;

/** Mobilplatform verziócímke határértéke. */
final class R2AppVersionPolicy {
    static int fromPackage(long v) throws IOException {
        if (v<1 || v>Integer.MAX_VALUE) throw new IOException("UPDATE_APP_VERSION");
        return (int)v;
    }
}
