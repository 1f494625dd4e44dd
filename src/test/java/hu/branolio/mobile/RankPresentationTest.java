/*
 * Checks RankPresentation against fixed point totals: displayTitle maps a total to a title or to
 * an empty string, and bonusSummary gives one bonus per line, or a no-bonus sentence, in English
 * or Hungarian.
 */
package hu.branolio.mobile;

import static org.junit.Assert.*;

import org.junit.Test;

public class RankPresentationTest {
  @Test public void titlesFollowThePointBands() {
    // Each case is a point total, a space, then the expected title; a case ending in a space
    // expects an empty title, as -399999 and 49999 show for totals between the Aggressive and Good
    // bands.
    String[] cases = {"-20000000 Cruel", "-19999999 Malicious", "-9000000 Malicious", "-2000000 Fraudulent", "-400000 Aggressive",
        "-399999 ", "49999 ", "50000 Good", "2050000 Brave Champion I", "50000000 Demigod", "50050000 Brave Warrior II",
        "199999999 Ultimate God IV", "200000000 Phenomenal", "219999999 Phenomenal", "220000000 Persistent Pirate I",
        "240000000 Persistent Pirate II", "900000000 Legendary Pirate"};
    for (String c : cases) {
      int space = c.indexOf(' ');
      // Splitting at the first space keeps multi-word titles whole, and the whole case string is
      // the assertion message, so a failure names its total.
      assertEquals(c, c.substring(space + 1), RankPresentation.displayTitle(Long.parseLong(c.substring(0, space)), "en"));
    }
  }

  @Test public void bonusesRiseByBandUpToTheServerCap() {
    assertEquals("No rank bonus at this point total.", RankPresentation.bonusSummary(999_999, "en"));
    assertEquals("Maximum HP: +350", RankPresentation.bonusSummary(1_000_000, "en"));
    assertEquals("Maximum HP: +2,100\nStrong against monsters: +11%\nMagic resistance: +4%", RankPresentation.bonusSummary(19_999_999, "en"));
    assertEquals("Maximum HP: +2,800\nStrong against monsters: +14%\nMagic resistance: +7%\nStrong against half-humans: +60%\n"
        + "Piercing hit chance: +10%", RankPresentation.bonusSummary(20_000_000, "en"));
    String top = "Maximum HP: +200,000\nStrong against monsters: +160%\nMagic resistance: +80%\nStrong against half-humans: +250%\n"
        + "Piercing hit chance: +80%\nSkill resistance penetration: +30%\nAverage damage: +80%\nSkill damage: +80%";
    assertEquals(top, RankPresentation.bonusSummary(500_000_000, "en"));
    // 999,999,999 gives the same list as 500,000,000, so no further bonus is added between them.
    assertEquals(top, RankPresentation.bonusSummary(999_999_999, "en"));
    assertEquals("Ezen a pontszámon még nincs rangbónusz.", RankPresentation.bonusSummary(-5_000_000, "hu"));
  }
}
