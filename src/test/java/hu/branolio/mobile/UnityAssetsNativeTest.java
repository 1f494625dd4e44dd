/*
 * Runs the static UnityAssetsNative entry points against the bundled assets under Robolectric,
 * each test starting from reset static caches. Slow lookups are polled with until, which repeats
 * the call until the answer looks finished, and fails checks that a call throws with one exact
 * message. The tests cover inventory facts, item descriptions, preview facts, quest text, rank and
 * skill-grade labels, player-name byte conversion and the device token, plus a live-content size
 * table installed by reflection into R2MobileUpdate.
 */
package hu.branolio.mobile;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.res.AssetManager;
import android.provider.Settings;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J15-J23, each started as the engine starts it, on the bundled data in src/main/assets. */
@RunWith(RobolectricTestRunner.class)
public class UnityAssetsNativeTest {
  /**
   * The placeholder itemDescription returns while a description is still being read; tests poll
   * until the answer differs from it.
   */
  static final String LOADING = "A tárgyleírás betöltése folyamatban…";
  AssetManager assets;

  /** Every test starts with the empty caches of a fresh process. */
  @Before public void fresh() throws Exception {
    assets = RuntimeEnvironment.getApplication().getAssets();
    // Resets every static, non-final field of UnityAssetsNative, booleans to false and all others
    // to null, so it expects each such field to be a boolean or a reference.
    for (Field f : UnityAssetsNative.class.getDeclaredFields()) {
      int m = f.getModifiers();
      // Final statics are skipped because reflection cannot assign a static final field even after
      // setAccessible.
      if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
      f.setAccessible(true);
      f.set(null, f.getType() == boolean.class ? false : null);
    }
  }

  /** Asks again, as the engine does, until the answer is done. */
  static String until(Callable<String> call, Predicate<String> done) throws Exception {
    // Up to 500 tries 10 ms apart, about five seconds, before failing with never ready; the first
    // answer that passes done is returned.
    for (int i = 0; i < 500; i++) { String s = call.call(); if (done.test(s)) return s; Thread.sleep(10); }
    throw new AssertionError("never ready");
  }

  static void fails(String message, Callable<?> call) {
    // Passes only if the call throws an exception whose message matches exactly; if the call
    // returns, fail raises an AssertionError, which is an Error, so the catch does not swallow it.
    try { call.call(); fail(message); } catch (Exception e) { assertEquals(message, e.getMessage()); }
  }

  @Test public void inventoryFactsGiveTypeSubSizeAndMountRace() throws Exception {
    // Five slots, but the expected answer has four: the vnum 0 in cell 4 is dropped, and the flags
    // field on cell 1 is not echoed back.
    String snapshot = "{\"items\":[{\"window\":1,\"cell\":0,\"vnum\":1150},{\"window\":1,\"cell\":1,\"vnum\":979112,\"flags\":0},"
        + "{\"window\":1,\"cell\":2,\"vnum\":27001},{\"window\":1,\"cell\":3,\"vnum\":12040},{\"window\":1,\"cell\":4,\"vnum\":0}]}";
    assertEquals("{\"items\":[{\"window\":1,\"cell\":0,\"vnum\":1150,\"type\":1,\"sub\":0,\"size\":2,\"mountRace\":0},"
        + "{\"window\":1,\"cell\":1,\"vnum\":979112,\"type\":18,\"sub\":0,\"size\":1,\"mountRace\":20297},"
        + "{\"window\":1,\"cell\":2,\"vnum\":27001,\"type\":3,\"sub\":0,\"size\":1,\"mountRace\":0},"
        + "{\"window\":1,\"cell\":3,\"vnum\":12040,\"type\":2,\"sub\":0,\"size\":2,\"mountRace\":0}],\"ready\":true}",
        until(() -> UnityAssetsNative.inventoryFacts(assets, snapshot), s -> s.endsWith("\"ready\":true}")));
  }

  /** A size table from live content that fails to read is read again once it is whole. */
  @Test public void sizeTableIsReadAgainAfterAFailedRead() throws Exception {
    File root = Files.createTempDirectory("live").toFile(), table = new File(root, "items/details.tsv");
    table.getParentFile().mkdirs();
    // This first version starts with a header row, which the test expects inventoryFacts to reject
    // with NumberFormatException; the lambda below maps that to header.
    Files.writeString(table.toPath(), "first\tcount\tsize\n27001\t0\t3\n");
    Constructor<?> active = Class.forName("hu.branolio.mobile.R2MobileUpdate$Active").getDeclaredConstructor(String.class, List.class);
    Constructor<R2UpdateManifest.Entry> entry = R2UpdateManifest.Entry.class.getDeclaredConstructor(String.class, long.class, String.class);
    active.setAccessible(true);
    entry.setAccessible(true);
    Field field = R2MobileUpdate.class.getDeclaredField("active");
    field.setAccessible(true);
    field.set(null, active.newInstance(root.getPath(), List.of(entry.newInstance("items/details.tsv", 0L, ""))));
    String snapshot = "{\"items\":[{\"window\":1,\"cell\":0,\"vnum\":27001}]}";
    // The finally clears active so later tests do not see this folder.
    try {
      until(() -> { try { return UnityAssetsNative.inventoryFacts(assets, snapshot); } catch (NumberFormatException e) { return "header"; } },
          "header"::equals);
      // Rewritten without the header; the next call must read the file again and return size 3 for
      // vnum 27001 rather than keep the earlier failure.
      Files.writeString(table.toPath(), "27001\t0\t3\n");
      assertTrue(UnityAssetsNative.inventoryFacts(assets, snapshot).contains("\"size\":3"));
    } finally { field.set(null, null); }
  }

  @Test public void itemDescriptionListsLimitsBonusesWearersAndSockets() throws Exception {
    String live = "{\"count\":1,\"sockets\":[28030,1,0],\"attributes\":[[17,4]]}";
    // Vnum 0 is refused outright with Invalid item.
    fails("Invalid item", () -> UnityAssetsNative.itemDescription(assets, 0, live));
    // With empty caches the first call for 12040 returns the placeholder at once; the full text
    // appears on a later call.
    assertEquals(LOADING, UnityAssetsNative.itemDescription(assets, 12040, live));
    assertEquals("Kátránnyal vízhatlanított bőrvért.\n\nSzükséges szint: 20\nSzükséges életerő: 8\nVédelem: 38\n"
        + "Mágikus védelem: 5\nMax. TP +250\n\nTárgybónuszok\nTámadóerő +4%\n\nViselhető: Nindzsa, Sura, Sámán\n"
        + "Csak női karaktereknek.\n\nFoglalatok\n1. foglalat · ezüst: Viharkő\nIntelligencia +3\n2. foglalat · ezüst: Üres\n\n"
        + "Mennyiség: 1 db", until(() -> UnityAssetsNative.itemDescription(assets, 12040, live), s -> !s.equals(LOADING)));
  }

  @Test public void previewFactsResolveTheMountSeal() throws Exception {
    // A vnum of 2,000,001 is refused; 979112 first answers an empty string until its facts are
    // loaded.
    fails("Invalid preview item", () -> UnityAssetsNative.previewFacts(assets, 2_000_001));
    assertEquals("", UnityAssetsNative.previewFacts(assets, 979112));
    assertEquals("{\"ready\":true,\"vnum\":979112,\"type\":18,\"sub\":0,\"values\":[0,0,0,0,20297,0],\"mountRace\":20297}",
        until(() -> UnityAssetsNative.previewFacts(assets, 979112), s -> !s.isEmpty()));
  }

  @Test public void questPageExpandsTokensChoicesAndImage() throws Exception {
    // A page of 262,145 characters, one past 2^18, is refused.
    fails("Invalid quest page", () -> UnityAssetsNative.questPage(assets, "x".repeat(262_145)));
    assertEquals("{\"text\":\"Üdv a fedélzeten, matróz!\\nVerd meg a(z) Kikötői csempész bandáját, és hozd el a(z) Kalózszablya"
        + " fegyvert! Előtte tanuld meg: Kardforgatás.\",\"supported\":true,\"next\":false,\"done\":false,\"input\":false,"
        + "\"pending\":false,\"choices\":[\"Vállalom a megbízást\",\"Mégsem\"],"
        + "\"images\":[{\"item\":1150,\"title\":\"Kalózszablya\",\"description\":\"Ezt a szablyát hozd el.\"}]}",
        UnityAssetsNative.questPage(assets, "[LC;1][ENTER]Verd meg a(z) [MN;101] bandáját, és hozd el a(z) [IN;1150] fegyvert!"
            + " Előtte tanuld meg: [SN;3].[INSERT_IMAGE image_name;|image_type;item|idx;1150|title;[IN;1150]|desc;[LS;2]]"
            + "[QUESTION 1;[LC;2]|2;Mégsem]"));
  }

  @Test public void questLabelAndDisplayTextFollowTheDisplayLanguage() throws Exception {
    // A title of 8,193 characters, one past 2^13, is refused.
    fails("Invalid quest title", () -> UnityAssetsNative.questLabel(assets, "x".repeat(8193)));
    fails("Display locale pending", () -> UnityAssetsNative.displayText(assets, "[LS;9]"));
    assertEquals("Kapitányi megbízás: Kikötői csempész", UnityAssetsNative.questLabel(assets, "[LC;3]:[ENTER][MN;101]"));
    assertEquals("A kikötő tele van csempészekkel.\nFedélzeti vért", UnityAssetsNative.displayText(assets, "[LS;1][ENTER][IN;12040]"));
    // After setDisplayLanguage222(true), [LC;3] resolves to English instead of the wording used
    // before.
    UnityAssetsNative.setDisplayLanguage222(true);
    assertEquals("Captain's orders", UnityAssetsNative.questLabel(assets, "[LC;3]"));
  }

  @Test public void rankTitleAndBonuses() {
    assertEquals("Wild Warrior I", UnityAssetsNative.rankTitle(100_000, "en"));
    // A de request does not get the English title.
    assertEquals("Vad Harcos I", UnityAssetsNative.rankTitle(100_000, "de"));
    assertEquals("Maximális TP: +700\nSzörnyek elleni erő: +4%", UnityAssetsNative.rankBonuses(5_000_000, "hu"));
  }

  @Test public void skillGradeBadge() {
    // Same rule as SkillGradePresentationTest: grade 2 runs from G1 at 30 to G10 at 39, so 35
    // gives G6 and 61 gives ?.
    assertEquals("G6", UnityAssetsNative.skillGrade(2, 35));
    assertEquals("?", UnityAssetsNative.skillGrade(2, 61));
  }

  @Test public void playerNamesDecodeAndEncode() throws Exception {
    assertEquals("Kalóz", UnityAssetsNative.decodePlayerHex("4b616cc3b37a"));
    // Upper-case hex with one byte for ó, the byte encode1250 produces below, decodes to the same
    // name as the lower-case UTF-8 form.
    assertEquals("Kalóz", UnityAssetsNative.decodePlayerHex("4B616CF37A"));
    // An odd number of hex digits, or a control byte in the name, yields an empty string instead
    // of an exception.
    assertEquals("", UnityAssetsNative.decodePlayerHex("4b6"));
    assertEquals("", UnityAssetsNative.decodePlayerHex("4b0a"));
    assertArrayEquals(new byte[]{0x4b, 0x61, 0x6c, (byte) 0xf3, 0x7a}, UnityAssetsNative.encode1250("Kalóz"));
    // A character the encoder cannot map makes the whole call throw.
    fails("Unsupported characters", () -> UnityAssetsNative.encode1250("Kalóz☠"));
  }

  @Test public void deviceTokenHashesPackageAndAndroidId() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // A null ANDROID_ID must make deviceToken throw before any hashing.
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
    fails("Missing device identity", () -> UnityAssetsNative.deviceToken(activity));
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "r2-test-device");
    // A fixed 64-digit lowercase hex value returned as ASCII bytes; it changes if the package name
    // or the ANDROID_ID set above changes.
    assertEquals("f4978244e2b5220b2f93229344ceffb2e59ed9bb62d6b7c6d5809a0c77b9eb09",
        new String(UnityAssetsNative.deviceToken(activity), "US-ASCII"));
  }
}
