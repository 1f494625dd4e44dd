/*
 * Checks how item facts become a mount race: mountRace needs the fifth Facts argument set and a
 * zero sixth, while previewMountRace skips the flag. A small set of listed ids carries its own
 * race. Any other id resolves only when the fourth value is a registered race and the type and sub
 * values match.
 */
package hu.branolio.mobile;

import static org.junit.Assert.*;

import hu.branolio.mobile.R2ItemPresentationPolicy.Facts;
import org.junit.Test;

public class R2ItemPresentationPolicyTest {
  /**
   * Builds Facts with the flag set and a zero sixth value, so each case here varies only id, type,
   * sub and value4.
   */
  static int race(long id, int type, int sub, long value4) {
    return R2ItemPresentationPolicy.mountRace(new Facts(id, type, sub, value4, true, 0));
  }

  /**
   * Listed ids resolve under type 18 with sub 0, or type 28 with sub 2. When value4 is nonzero it
   * must equal the listed race: 71308 passes with 20252 but gives 0 with 32000. Changing type or
   * sub also gives 0.
   */
  @Test public void listedIdsResolveOnlyWithMatchingSealFacts() {
    assertEquals(20295, race(71300, 18, 0, 0));
    assertEquals(20252, race(71308, 18, 0, 20252));
    assertEquals(32023, race(71331, 18, 0, 0));
    assertEquals(32001, race(979117, 18, 0, 0));
    assertEquals(0, race(979118, 18, 0, 0));
    assertEquals(20261, race(977206, 28, 2, 20261));
    assertEquals(32020, race(977211, 18, 0, 0));
    assertEquals(0, race(71308, 18, 0, 32000));
    assertEquals(0, race(71308, 28, 2, 0));
    assertEquals(0, race(71308, 18, 1, 0));
  }

  /**
   * For an unlisted id, value4 itself is the race. So 32000 resolves and 12345 does not, and type
   * 28 needs sub 2.
   */
  @Test public void otherSealsNeedARegisteredRace() {
    assertEquals(32000, race(5000, 18, 0, 32000));
    assertEquals(32000, race(5000, 28, 2, 32000));
    assertEquals(0, race(5000, 18, 0, 12345));
    assertEquals(0, race(5000, 28, 0, 32000));
    assertEquals(0, race(5000, 1, 0, 32000));
  }

  /**
   * 979112 previews as 20297 but does not mount without the flag. A sixth value of 1<<32, a sub of
   * 256, a value4 above 32 bits and a null Facts all give 0.
   */
  @Test public void unknownFactsOrFlagsNeverMount() {
    Facts noFlags = new Facts(979112, 18, 0, 0, false, 0);
    assertEquals(0, R2ItemPresentationPolicy.mountRace(noFlags));
    assertEquals(20297, R2ItemPresentationPolicy.previewMountRace(noFlags));
    assertEquals(0, R2ItemPresentationPolicy.mountRace(new Facts(979112, 18, 0, 0, true, 1L << 32)));
    assertEquals(0, R2ItemPresentationPolicy.previewMountRace(new Facts(979112, 18, 256, 0, false, 0)));
    assertEquals(0, R2ItemPresentationPolicy.previewMountRace(new Facts(5000, 18, 0, 32000 + (1L << 32), false, 0)));
    assertEquals(0, R2ItemPresentationPolicy.mountRace(null));
  }
}
