/*
 * Checks SkillGradePresentation.badge(grade, value) against fixed pairs, including values just
 * inside and just outside each grade's accepted range.
 */
package hu.branolio.mobile;

import static org.junit.Assert.*;

import org.junit.Test;

public class SkillGradePresentationTest {
  @Test public void valuesFoldIntoTheirBadges() {
    // Each case is grade, value and expected badge; ? marks a pair the badge does not accept, such
    // as grade 6, grade -1, or value 61 or -1.
    String[] cases = {"0 0 —", "0 20 20", "0 21 ?", "1 0 ?", "1 10 M10", "1 11 ?", "1 20 M1", "1 29 M10", "1 30 ?", "2 20 ?",
        "2 30 G1", "2 39 G10", "2 40 ?", "3 1 P", "3 21 H10", "3 22 ?", "3 40 P", "3 41 L1", "3 50 L10", "3 51 H1", "3 60 H10",
        "4 5 L5", "4 11 ?", "4 41 L1", "4 50 L10", "5 45 ?", "5 51 H1", "5 60 H10", "6 1 ?", "-1 0 ?", "1 61 ?", "1 -1 ?"};
    for (String c : cases) {
      String[] v = c.split(" ");
      assertEquals(c, v[2], SkillGradePresentation.badge(Integer.parseInt(v[0]), Integer.parseInt(v[1])));
    }
  }
}
