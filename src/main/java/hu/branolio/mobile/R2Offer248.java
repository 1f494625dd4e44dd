package hu.branolio.mobile;

/** Route and consent rules of an APK offer, one hash at a time. */
final class R2Offer248 {
    /** CURRENT: nothing newer is offered. */
    enum Route { INVALID, REQUIRED, OFFER, INSTALL, KEEP, CURRENT }

    private R2Offer248() {}

    /** The program states that denied237 sets. */
    static boolean offered(String state) {
        return R2EntryUpdate237.OFFER.equals(state) || "program-optional".equals(state);
    }

    static boolean hash(String value) { return value != null && value.matches("[a-f0-9]{64}"); }

    static boolean same(String a, String b) { return R2EntryUpdate237.matches(a, b); }

    /** Back from the install-source settings screen with the permission granted for this offer. */
    static boolean mayResume(String state, String offer, String pendingGrant, boolean trust, boolean focused) {
        return offered(state) && hash(offer) && same(offer, pendingGrant) && trust && focused;
    }

    /** Only an optional, verified offer may be left for later, and only while no run works on it. */
    static boolean mayLeave(boolean required, boolean verifiedOffer, String state) {
        return !required && verifiedOffer && ("program-optional".equals(state) || "apk-ready".equals(state)
            || "error".equals(state) || "cancelled".equals(state));
    }

    static Route decide(int version, int minApp, int maxApp, int code, String offer, String consent,
            String storedLater, boolean forceOffer, boolean trust) {
        boolean tooOld = version < minApp;
        // Nothing newer: fine unless the app is too old, which no offer then fixes.
        if (!R2EntryUpdate237.needsOffer(version, code, offer, consent, false)) return tooOld ? Route.INVALID : Route.CURRENT;
        if (code < minApp || code > maxApp || !hash(offer)) return Route.INVALID;
        if (R2EntryUpdate237.matches(offer, consent) && trust) return Route.INSTALL;
        if (!tooOld && !forceOffer && same(offer, storedLater)) return Route.KEEP;
        return tooOld ? Route.REQUIRED : Route.OFFER;
    }
}
