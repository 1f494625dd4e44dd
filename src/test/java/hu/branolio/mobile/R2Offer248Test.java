/*
 * Checks how the version and hash facts choose an update route, and which screen states allow
 * resuming or leaving. decide takes the installed version, the lowest and highest allowed
 * versions, the offered version, its hash, two stored hashes, a decline flag and a consent flag.
 */
package hu.branolio.mobile;

import static hu.branolio.mobile.R2Offer248.Route.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class R2Offer248Test {
    /**
     * Two valid 64-character lowercase hex hashes that differ.
     */
    private static final String H = "ab".repeat(32), OTHER = "cd".repeat(32);

    @Test public void routesFollowVersionsConsentAndDecline() {
        // No offer (0) or an offer equal to the installed 10 means the app is current.
        assertEquals(CURRENT, R2Offer248.decide(10, 8, 12, 0, "", "", "", false, true));
        assertEquals(CURRENT, R2Offer248.decide(10, 8, 12, 10, H, "", "", false, true));
        // INVALID covers these cases: an installed version below the minimum with nothing offered,
        // an offer above 12, an offer below the minimum, or an upper-case hash.
        assertEquals(INVALID, R2Offer248.decide(7, 8, 12, 0, "", "", "", false, true));
        assertEquals(INVALID, R2Offer248.decide(10, 8, 12, 13, H, "", "", false, true));
        assertEquals(INVALID, R2Offer248.decide(5, 8, 12, 7, H, "", "", false, true));
        assertEquals(INVALID, R2Offer248.decide(10, 8, 12, 11, "AB".repeat(32), "", "", false, true));
        // 11 lies between the installed 10 and the cap of 12 but lacks a matching stored hash, so
        // it is only offered.
        assertEquals(OFFER, R2Offer248.decide(10, 8, 12, 11, H, "", "", false, true));
        // Below the minimum, with the seventh argument matching the offer, the update is required.
        assertEquals(REQUIRED, R2Offer248.decide(7, 8, 12, 11, H, "", H, false, true));
        // Without the last flag, a matching sixth hash still gives only an offer. With it set, the
        // route becomes INSTALL.
        assertEquals(OFFER, R2Offer248.decide(10, 8, 12, 11, H, H, "", false, false));
        assertEquals(INSTALL, R2Offer248.decide(10, 8, 12, 11, H, H, H, false, true));
        // A matching seventh hash alone keeps the current state. A different hash, or the decline
        // flag, brings back the offer.
        assertEquals(KEEP, R2Offer248.decide(10, 8, 12, 11, H, "", H, false, true));
        assertEquals(OFFER, R2Offer248.decide(10, 8, 12, 11, H, "", OTHER, false, true));
        assertEquals(OFFER, R2Offer248.decide(10, 8, 12, 11, H, "", H, true, true));
    }

    /**
     * Resuming needs "program-optional", equal hashes and both flags. Leaving is allowed only for
     * "apk-ready" with false then true.
     */
    @Test public void resumeAndLeaveNeedTheirStates() {
        assertTrue(R2Offer248.mayResume("program-optional", H, H, true, true));
        assertFalse(R2Offer248.mayResume("program-optional", H, H, true, false));
        assertFalse(R2Offer248.mayResume("program-required", H, OTHER, true, true));
        assertFalse(R2Offer248.mayResume("download", H, H, true, true));
        assertTrue(R2Offer248.mayLeave(false, true, "apk-ready"));
        assertFalse(R2Offer248.mayLeave(true, true, "program-required"));
        assertFalse(R2Offer248.mayLeave(false, false, "program-optional"));
        assertFalse(R2Offer248.mayLeave(false, true, "download"));
    }
}
