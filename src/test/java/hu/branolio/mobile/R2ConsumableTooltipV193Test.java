/*
 * Checks three parts of R2ConsumableTooltipV193. describe turns a six-value effect array into
 * Hungarian tooltip lines, and duration formats a count of seconds. blend merges three given
 * effect values with a per-id table. Numbers of a thousand or more group their digits with a
 * no-break space, as in "+1 500".
 */
package hu.branolio.mobile;

import static org.junit.Assert.*;

import org.junit.Test;

public class R2ConsumableTooltipV193Test {
  @Test public void restoreLinesUseHungarianGrouping() {
    assertEquals("TP visszatöltés: +1\u00a0500\nMP visszatöltés: +20\nMérgezés megszüntetése\nTP visszatöltés: +10%\n"
        + "MP visszatöltés: +5%\n", R2ConsumableTooltipV193.describe(3, 11, new long[]{1500, 20, -1, 10, 5, 0}));
    // A second argument of 0, or an array of five values instead of six, gives no lines at all.
    assertEquals("", R2ConsumableTooltipV193.describe(2, 0, new long[]{1500, 0, 0, 0, 0, 0}));
    assertEquals("", R2ConsumableTooltipV193.describe(3, 0, new long[]{1500, 0, 0, 0, 0}));
  }

  @Test public void speedLinesCarryTheirDuration() {
    assertEquals("Támadósebesség: +15%\nHatóidő: 1 óra 2 perc 5 másodperc\n",
        R2ConsumableTooltipV193.describe(3, 7, new long[]{7, 15, 3725, 0, 0, 0}));
    assertEquals("Mozgási sebesség: +20%\n", R2ConsumableTooltipV193.describe(3, 7, new long[]{8, 20, 0, 0, 0, 0}));
    // A first value of 9 gives no lines, unlike 7 and 8.
    assertEquals("", R2ConsumableTooltipV193.describe(3, 7, new long[]{9, 20, 600, 0, 0, 0}));
    // 3 600 000 seconds is exactly 1000 hours, so the grouped hour count is shown with no smaller
    // units.
    assertEquals("Hatóidő: 1\u00a0000 óra", R2ConsumableTooltipV193.duration(3_600_000));
    assertEquals("Hatóidő: 2 perc", R2ConsumableTooltipV193.duration(120));
    assertEquals("", R2ConsumableTooltipV193.duration(0));
  }

  @Test public void blendPrefersValidEffectsThenTheTable() {
    // The three given values 7, 600 and 20 are laid out as 7, 600, 600, 20, 20 and a final 0.
    assertArrayEquals(new long[]{7, 600, 600, 20, 20, 0}, R2ConsumableTooltipV193.blend(50821, new long[]{7, 600, 20}));
    long[] table = {15, 20, 20, 600, 600, 1};
    // A zero value, 2^31, or fewer than three values makes blend return the table row unchanged
    // instead.
    assertArrayEquals(table, R2ConsumableTooltipV193.blend(50821, new long[]{0, 600, 20}));
    assertArrayEquals(table, R2ConsumableTooltipV193.blend(50821, new long[]{7, 0, 20}));
    assertArrayEquals(table, R2ConsumableTooltipV193.blend(50821, new long[]{1L << 31, 600, 20}));
    assertArrayEquals(table, R2ConsumableTooltipV193.blend(50821, new long[]{7, 600}));
    assertArrayEquals(new long[]{63, 50, 50, 518400, 864000, 1}, R2ConsumableTooltipV193.blend(180449, null));
    // An id with no table row and no given values gives null.
    assertNull(R2ConsumableTooltipV193.blend(1, null));
  }
}
