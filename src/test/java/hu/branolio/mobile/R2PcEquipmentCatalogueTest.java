/*
 * Checks R2PcEquipmentCatalogue, which parses tab-separated rows of six numbers into ranges of
 * ids. find returns the covering row, jobs returns a value for an id, with family vnums taking
 * precedence over rows, and malformed or overlapping tables are rejected with
 * IllegalArgumentException.
 */
package hu.branolio.mobile;

import static org.junit.Assert.*;

import org.junit.Test;

public class R2PcEquipmentCatalogueTest {
  @Test public void rowsCoverIdThroughIdPlusRange() {
    // Rows may come in any order and may end in CRLF, and blank lines are skipped. The second
    // field extends a row: 100 with 9 covers 100 to 109, so 110 is outside.
    R2PcEquipmentCatalogue table = new R2PcEquipmentCatalogue("2000000\t0\t2\t0\t3\t1\n300\t0\t2\t0\t1\t1\r\n\n100\t9\t1\t0\t40\t2\n");
    assertNull(table.find(99));
    assertEquals(100, table.find(100).id);
    assertEquals(100, table.find(109).id);
    assertNull(table.find(110));
    assertEquals(300, table.find(300).id);
    assertNull(table.find(301));
    assertEquals(3L, table.find(2_000_000).anti);
    assertEquals(5, table.jobs(105));
    // An id that no row covers gives -1.
    assertEquals(-1, table.jobs(200));
  }

  @Test public void familyVnumsTakePrecedenceOverRows() {
    // The row spans 63600 to 63899, yet inside the family each id gets its own mask: 1, 4, 8 or 0.
    // familyMask of 63599 is -1 because that id lies outside the family.
    R2PcEquipmentCatalogue table = new R2PcEquipmentCatalogue("63600\t299\t1\t0\t60\t1");
    assertEquals(1, table.jobs(63600));
    assertEquals(4, table.jobs(63725));
    assertEquals(8, table.jobs(63839));
    assertEquals(0, table.jobs(63640));
    assertEquals(-1, R2PcEquipmentCatalogue.familyMask(63599));
  }

  @Test public void badRowsOrTouchingRangesAreRejected() {
    // Rejected: 100+10 reaching the next row at 110, a repeated id, a range past 2000000, id 0,
    // out-of-range or negative fields, too few fields, a trailing tab, a non-number, a blank table
    // and null.
    String[] tables = {"100\t10\t1\t0\t0\t1\n110\t0\t1\t0\t0\t1", "100\t9\t1\t0\t0\t1\n100\t0\t1\t0\t0\t1", "1999999\t2\t1\t0\t0\t1",
        "0\t0\t1\t0\t0\t1", "100\t65536\t1\t0\t0\t1", "100\t-1\t1\t0\t0\t1", "100\t0\t3\t0\t0\t1", "100\t0\t1\t256\t0\t1",
        "100\t0\t1\t0\t4294967296\t1", "100\t0\t1\t0\t-1\t1", "100\t0\t1\t0\t0\t65536", "100\t0\t1\t0\t0", "100\t0\t1\t0\t0\t1\t",
        "100\tx\t1\t0\t0\t1", " \n", null};
    for (String table : tables) {
      try { new R2PcEquipmentCatalogue(table); fail(table); } catch (IllegalArgumentException expected) { }
    }
  }
}
