package hu.branolio.mobile;

import static org.junit.Assert.*;

import org.junit.Test;

public class R2QuestNameTokensTest {
  static final R2QuestNameTokens.Resolver KIND_ID = (kind, id) -> kind + id;

  static void rejected(String raw, R2QuestNameTokens.Resolver names) {
    R2QuestNameTokens.Result r = R2QuestNameTokens.expand(raw, names);
    assertEquals("", r.text);
    assertFalse(r.complete);
  }

  @Test public void itemAndMobFormsResolveAsInAndMn() {
    R2QuestNameTokens.Result r = R2QuestNameTokens.expand("[ITEM value;5] [MOB value;6] [SN;2000000]", KIND_ID);
    assertEquals("IN5 MN6 SN2000000", r.text);
    assertTrue(r.complete);
  }

  @Test public void idsCountsAndLengthAreBounded() {
    rejected("[IN;0]", KIND_ID);
    rejected("[MN;2000001]", KIND_ID);
    rejected("[SN;1]".repeat(129), KIND_ID);
    assertTrue(R2QuestNameTokens.expand("[SN;1]".repeat(128), KIND_ID).complete);
    rejected("x".repeat(256 * 1024 + 1), KIND_ID);
    rejected("x".repeat(256 * 1024 - 6) + "[MN;1]", (kind, id) -> "abcdefg");
  }

  @Test public void leftoverTokensMarkTheTextIncomplete() {
    for (String raw : new String[]{"[IN;12345678]", "[ITEM 5]", "[MOB]"}) {
      R2QuestNameTokens.Result r = R2QuestNameTokens.expand(raw, KIND_ID);
      assertEquals(raw, r.text);
      assertFalse(raw, r.complete);
    }
  }

  @Test public void namesAreNeutralisedOrRejected() {
    assertEquals("(a)/b,c d $1\\", R2QuestNameTokens.expand("[IN;1]", (k, id) -> "[a]|c00000000|b;c\nd $1\\").text);
    assertEquals("Kard", R2QuestNameTokens.expand("[IN;1]", (k, id) -> "|cFFFF0000Kard|r").text);
    rejected("[IN;1]", (k, id) -> null);
    rejected("[IN;1]", (k, id) -> "");
    rejected("[IN;1]", (k, id) -> "x".repeat(513));
    rejected("[IN;1]", (k, id) -> "a\u0007b");
    rejected("[IN;1]", (k, id) -> { throw new Exception("unread"); });
  }
}
