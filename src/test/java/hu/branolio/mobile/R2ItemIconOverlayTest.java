/*
 * Tests R2ItemIconOverlay. It parses tab-separated rows of id, name, a second text field, an icon
 * path and a last number into entries that find looks up by a long id. Any bad row makes the whole
 * table fail with an IOException. read decodes a stream strictly as UTF-8 within MAX_CHARS.
 */
package hu.branolio.mobile;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import org.junit.Test;

public class R2ItemIconOverlayTest {
  /**
   * A v110 path with 64 lowercase hex digits and ".png", the form of every valid row here.
   */
  static final String ICON = "items/icons/v110/" + "0a".repeat(32) + ".png";

  static String row(int id) { return id + "\tKard\tFegyver\t" + ICON + "\t2\n"; }

  static void invalid(Callable<?> read) {
    // Passes only on an IOException; the exception's text becomes the failure message for any
    // other type.
    try { read.call(); fail(); } catch (Exception e) { assertTrue(e.toString(), e instanceof IOException); }
  }

  @Test public void crlfRowsParseAndLookupsStayInIntRange() throws Exception {
    // CRLF line endings and blank lines between rows are accepted.
    R2ItemIconOverlay table = new R2ItemIconOverlay("7\tKard\tFegyver\t" + ICON + "\t3\r\n\n\r\n" + row(8));
    assertEquals(3, table.find(7).size);
    assertEquals("Kard", table.find(8).name);
    // 7 + 2^32 would become 7 if narrowed to int, and -4294967289 is 7 - 2^32. Both must find
    // nothing rather than row 7.
    assertNull(table.find(7L + (1L << 32)));
    assertNull(table.find(-4294967289L));
  }

  @Test public void badRowsRejectTheWholeTable() throws Exception {
    // Each string breaks one rule. In order: a missing field, a last number of 4 or 0, a plus
    // sign, id 0, an id beyond int range, a blank name, a 101-character name and a 41-character
    // second field. Then a U+0085 in the name, a v105 path, uppercase hex, a ".gif" suffix, a
    // repeated id, and no rows at all.
    String[] rows = {"7\tKard\tFegyver\t" + ICON, "7\tKard\tFegyver\t" + ICON + "\t4", "7\tKard\tFegyver\t" + ICON + "\t0",
        "+7\tKard\tFegyver\t" + ICON + "\t2", "0\tKard\tFegyver\t" + ICON + "\t2", "99999999999\tKard\tFegyver\t" + ICON + "\t2",
        "7\t \tFegyver\t" + ICON + "\t2", "7\t" + "k".repeat(101) + "\tFegyver\t" + ICON + "\t2",
        "7\tKard\t" + "f".repeat(41) + "\t" + ICON + "\t2", "7\tKa\u0085rd\tFegyver\t" + ICON + "\t2",
        "7\tKard\tFegyver\titems/icons/v105/" + "0a".repeat(32) + ".png\t2", "7\tKard\tFegyver\titems/icons/v110/" + "0A".repeat(32) + ".png\t2",
        "7\tKard\tFegyver\t" + ICON + ".gif\t2", row(7) + row(7), "\n\n"};
    for (String text : rows) invalid(() -> new R2ItemIconOverlay(text));
    StringBuilder many = new StringBuilder();
    for (int id = 1; id <= 5000; id++) many.append(row(id));
    assertEquals(5000, new R2ItemIconOverlay(many.toString()).entries().size());
    // 5000 rows are accepted, but one more is refused.
    invalid(() -> new R2ItemIconOverlay(many + row(5001)));
  }

  @Test public void readDecodesStrictlyWithinTheByteBound() throws Exception {
    assertEquals("Kés", R2ItemIconOverlay.read(stream(row(9).replace("Kard", "Kés").getBytes(StandardCharsets.UTF_8))).find(9).name);
    invalid(() -> R2ItemIconOverlay.read(null));
    byte[] latin = row(9).replace("Kard", "Kés").getBytes(StandardCharsets.ISO_8859_1);
    // In ISO-8859-1, "é" is a single byte that is not valid UTF-8, so strict decoding refuses it.
    invalid(() -> R2ItemIconOverlay.read(stream(latin)));
    // MAX_CHARS + 1 newline bytes is one more than the bound allows.
    byte[] big = new byte[R2ItemIconOverlay.MAX_CHARS + 1];
    java.util.Arrays.fill(big, (byte) '\n');
    invalid(() -> R2ItemIconOverlay.read(stream(big)));
  }

  static InputStream stream(byte[] bytes) { return new ByteArrayInputStream(bytes); }
}
