/*
 * Parses a tab-separated equipment table into Fact rows and checks every field, then sorts the
 * rows by id and rejects ranges that touch or overlap, so find can binary-search them. Each row
 * covers the inclusive vnums id through id+range. jobs first checks three fixed vnum blocks
 * through familyMask and uses the table only for other vnums, returning a four-bit job mask or -1
 * when nothing matches.
 */
package hu.branolio.mobile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class R2PcEquipmentCatalogue {
  static final class Fact {
    final int id;
    final int range;
    final int type;
    final int sub;
    final long anti;

    Fact(int id, int range, int type, int sub, long anti) {
      this.id = id;
      this.range = range;
      this.type = type;
      this.sub = sub;
      this.anti = anti;
    }
  }

  private final Fact[] rows;

  R2PcEquipmentCatalogue(String table) {
    if (table == null || table.length() > 2097152) throw new IllegalArgumentException("Equipment facts extent");
    List<Fact> ordered = new ArrayList<Fact>();
    Set<Integer> ids = new HashSet<Integer>();
    // Blank lines are skipped, and every other line needs exactly six columns; the split limit of
    // -1 keeps trailing empty columns, which then fail to parse as numbers.
    for (String line : table.split("\n")) {
      if (line.trim().isEmpty()) continue;
      String[] c = line.replace("\r", "").split("\t", -1);
      if (c.length != 6 || ordered.size() >= 20000) throw new IllegalArgumentException("Equipment facts row");
      int id = Integer.parseInt(c[0]);
      int range = Integer.parseInt(c[1]);
      int type = Integer.parseInt(c[2]);
      int sub = Integer.parseInt(c[3]);
      int size = Integer.parseInt(c[5]);
      long anti = Long.parseLong(c[4]);
      // The sum is widened to long so id plus range cannot overflow, and ids.add returns false on
      // a repeated id, which rejects the table.
      if (id < 1 || id > 2000000 || range < 0 || range > 65535 ||
          (long) id + range > 2000000L || (type != 1 && type != 2) ||
          sub < 0 || sub > 255 || anti < 0 || anti > 4294967295L ||
          size < 0 || size > 65535 || !ids.add(id))
        throw new IllegalArgumentException("Equipment facts value");
      ordered.add(new Fact(id, range, type, sub, anti));
    }
    if (ordered.isEmpty()) throw new IllegalArgumentException("Empty equipment facts");
    ordered.sort(Comparator.comparingInt(f -> f.id));
    rows = ordered.toArray(new Fact[0]);
    // Sorted ranges must not touch or overlap, so each vnum maps to at most one row.
    for (int i = 1; i < rows.length; i++) {
      // A row with id 100 and range 5 covers 100..105, so the next row must start at 106 or later.
      if ((long) rows[i - 1].id + rows[i - 1].range >= rows[i].id)
        throw new IllegalArgumentException("Ambiguous equipment range");
    }
  }

  Fact find(int vnum) {
    int low = 0;
    int high = rows.length - 1;
    while (low <= high) {
      int index = (low + high) >>> 1;
      Fact row = rows[index];
      if (vnum < row.id) high = index - 1;
      else if (vnum <= (long) row.id + row.range) return row;
      else low = index + 1;
    }
    return null;
  }

  /**
   * Covers vnums 63600–63639, 63700–63739 and 63800–63839, taking the tens digit as the job bit:
   * 63625 gives 25 / 10 = 2, so the mask is 1 << 2 = 4.
   */
  static int familyMask(int vnum) {
    if ((vnum < 63600 || vnum > 63639) && (vnum < 63700 || vnum > 63739) &&
        (vnum < 63800 || vnum > 63839))
      return -1;
    return 1 << ((vnum % 100) / 10);
  }

  /**
   * With anti 20, shifting right by 2 gives 5 (0101), and inverting and masking to four bits gives
   * 1010, so jobs returns 10.
   */
  int jobs(int vnum) {
    int family = familyMask(vnum);
    if (family >= 0) return family;
    Fact row = find(vnum);
    if (row == null) return -1;
    // Bits 2..5 of the anti flags mark excluded jobs; invert them to get the allowed ones.
    return (~(int) (row.anti >>> 2)) & 0x0f;
  }
}
