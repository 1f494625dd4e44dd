/*
 * Checks R2ProgressLayout220's card placement: scaled to the screen inside the given insets,
 * centred in the space left, capped at scale 1, with bad sizes rejected.
 */
package hu.branolio.mobile;

import static org.junit.Assert.*;

import org.junit.Test;

public class R2ProgressLayout220Test {
    @Test public void cardIsScaledCenteredInTheSafeAreaAndCapped() {
        // Landscape 2400 by 1080 at density 3 gives a 1968-wide card. (2400-1968)/2 puts it at
        // left 216, and (1080-843)/2 = 118.5, truncated to a top of 118.
        R2ProgressLayout220 l = new R2ProgressLayout220(2400, 1080, 3, 0, 0, 0, 0);
        assertEquals("1968 843 216 118 false", Math.round(l.width) + " " + (int) l.height + " " + Math.round(l.left) + " " + (int) l.top + " " + l.portrait);
        l = new R2ProgressLayout220(1080, 2400, 3, 100, 300, 60, 0);
        assertTrue(l.portrait);
        // Usable width is 1080-100-60 = 920, and the card takes 90% of it against a 520 base
        // width.
        assertEquals(920 * .9f / 520, l.scale, 1e-5f);
        assertEquals(l.left - 100, 1080 - 60 - l.left - l.width, 0.01f);
        assertEquals(l.top - 300, 2400 - l.top - 430 * l.scale, 0.01f);
        // A large screen at density 1 would scale past 1, so the scale is capped there.
        assertEquals(1f, new R2ProgressLayout220(4000, 3000, 1, 0, 0, 0, 0).scale, 0);
        // b[0] is the width and b[1] the density; the height is 9. Rejected: zero width, zero
        // density, a negative inset, side insets of 5 and 4 filling the width of 9, and a top
        // inset of 9 filling the height.
        for (int[] b : new int[][] {{0, 1, 0, 0, 0}, {9, 1, -1, 0, 0}, {9, 1, 5, 4, 0}, {9, 0, 0, 0, 0}, {9, 1, 0, 0, 9}})
            assertThrows(IllegalArgumentException.class, () -> new R2ProgressLayout220(b[0], 9, b[1], b[2], b[4], b[3], 0));
    }
}
