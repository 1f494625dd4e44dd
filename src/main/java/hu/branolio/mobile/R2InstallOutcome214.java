/*
 * Helpers for the install path with no state. bounded cleans text for display, error maps an
 * install status to an UPDATE_INSTALL_* code, and belongs decides whether a session callback
 * matches the session ids being tracked.
 */
package hu.branolio.mobile;

/**
 * Small pure boundary used by the Android install path. Statuses 0 and -1 map to no error code.
 */
final class R2InstallOutcome214 {
    private R2InstallOutcome214() {}

    /**
     * Copies at most 512 characters and turns control characters (below 32, and 127) into spaces;
     * null becomes an empty string.
     */
    static String bounded(String value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length() && out.length() < 512; i++) {
            char c = value.charAt(i);
            out.append(c < 32 || c == 127 ? ' ' : c);
        }
        return out.toString();
    }

    static String error(int status, boolean targetIncompatible) {
        if (status == 0 || status == -1) return "";
        // For any status other than 0 or -1, the incompatibility flag overrides it, so status 2
        // with targetIncompatible true yields UPDATE_INSTALL_DEVELOPER rather than BLOCKED.
        if (targetIncompatible) return "UPDATE_INSTALL_DEVELOPER";
        switch (status) {
            case 2:
                return "UPDATE_INSTALL_BLOCKED";
            case 3:
                return "UPDATE_INSTALL_ABORTED";
            case 4:
                return "UPDATE_INSTALL_INVALID";
            case 5:
                return "UPDATE_INSTALL_CONFLICT";
            case 6:
                return "UPDATE_INSTALL_STORAGE";
            case 7:
                return "UPDATE_INSTALL_INCOMPATIBLE";
            case 8:
                return "UPDATE_INSTALL_TIMEOUT";
            default:
                return "UPDATE_INSTALL_FAILED";
        }
    }

    /**
     * A negative id means unknown. At least one of installerId and expectedId must be known, and
     * each known one must equal sessionId: (5, -1, 5) is true, (5, -1, -1) is false and (5, 4, 5)
     * is false.
     */
    static boolean belongs(int sessionId, int installerId, int expectedId) {
        return sessionId >= 0 && (installerId >= 0 || expectedId >= 0)
                && (installerId < 0 || installerId == sessionId)
                && (expectedId < 0 || expectedId == sessionId);
    }
}
