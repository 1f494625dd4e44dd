/*
 * Turns consumable item data into tooltip numbers and Hungarian tooltip text. blend takes an
 * effect array from the caller's effects or, failing that, from the static BLENDS table keyed by
 * item id. describe renders a six-value array into newline-terminated lines, using number for
 * grouped integers and duration for time spans.
 */
package hu.branolio.mobile;

import java.text.NumberFormat;
import java.util.Locale;

final class R2ConsumableTooltipV193 {
  /**
   * Each row is an item id followed by the five values blend returns for that id; rows are matched
   * by column 0 only.
   */
  static final long[][] BLENDS = {
      { 50821, 15, 20, 20, 600, 600 }, { 50822, 16, 20, 20, 600, 600 }, { 50823, 7, 8, 8, 600, 600 },
      { 50824, 37, 5, 5, 600, 600 }, { 50825, 53, 120, 120, 600, 600 }, { 50826, 54, 200, 200, 600, 600 },
      { 180423, 59, 30, 50, 86400, 432000 }, { 180424, 60, 30, 50, 86400, 432000 },
      { 180425, 61, 30, 50, 86400, 432000 }, { 180426, 62, 30, 50, 86400, 432000 },
      { 180427, 78, 15, 25, 86400, 432000 }, { 180428, 79, 15, 25, 86400, 432000 },
      { 180429, 80, 15, 25, 86400, 432000 }, { 180430, 81, 15, 25, 86400, 432000 },
      { 180431, 63, 30, 50, 86400, 432000 }, { 180434, 15, 15, 25, 86400, 432000 },
      { 180435, 16, 15, 25, 86400, 432000 }, { 180436, 9, 15, 25, 86400, 432000 },
      { 180437, 5, 15, 25, 86400, 432000 }, { 180438, 4, 15, 25, 86400, 432000 },
      { 180439, 3, 15, 25, 86400, 432000 }, { 180440, 6, 15, 25, 86400, 432000 },
      { 180441, 59, 50, 50, 518400, 864000 }, { 180442, 60, 50, 50, 518400, 864000 },
      { 180443, 61, 50, 50, 518400, 864000 }, { 180444, 62, 50, 50, 518400, 864000 },
      { 180445, 78, 25, 25, 518400, 864000 }, { 180446, 79, 25, 25, 518400, 864000 },
      { 180447, 80, 25, 25, 518400, 864000 }, { 180448, 81, 25, 25, 518400, 864000 },
      { 180449, 63, 50, 50, 518400, 864000 }, { 180452, 15, 25, 25, 518400, 864000 },
      { 180453, 16, 25, 25, 518400, 864000 }, { 180454, 9, 25, 25, 518400, 864000 },
      { 180455, 5, 25, 25, 518400, 864000 }, { 180456, 4, 25, 25, 518400, 864000 },
      { 180457, 3, 25, 25, 518400, 864000 }, { 180458, 6, 25, 25, 518400, 864000 }
  };

  /**
   * Caller data wins when it is present and plausible; otherwise the first table row with a
   * matching itemId is used, and null means neither applies. The last returned element records the
   * source: 0 for caller effects, 1 for a table row. Example: itemId 50823 with null effects
   * yields {7, 8, 8, 600, 600, 1}.
   */
  static long[] blend(int itemId, long[] effects) {
    if (effects != null && effects.length >= 3 && effects[0] > 0 && effects[0] <= Integer.MAX_VALUE
        && effects[1] != 0) {
      // Only the first three effect values are read, and the second and third are each written
      // twice, so {5, 20, 60} becomes {5, 20, 20, 60, 60, 0}.
      return new long[] { effects[0], effects[1], effects[1], effects[2], effects[2], 0 };
    }
    for (long[] blend : BLENDS) {
      if (blend[0] == itemId) {
        return new long[] { blend[1], blend[2], blend[3], blend[4], blend[5], 1 };
      }
    }
    return null;
  }

  static String number(long value) {
    // A new formatter is built on each call, and its digit grouping follows the Hungarian locale.
    return NumberFormat.getIntegerInstance(new Locale("hu", "HU")).format(value);
  }

  static String duration(long seconds) {
    if (seconds <= 0) {
      return "";
    }
    // Example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds; 3600 gives only the hour part.
    long hours = seconds / 3_600;
    long minutes = (seconds % 3_600) / 60;
    long rest = seconds % 60;
    StringBuilder text = new StringBuilder("Hatóidő: ");
    if (hours > 0) {
      // Only hours can exceed 59, so only they go through the grouping formatter.
      text.append(number(hours)).append(" óra ");
    }
    if (minutes > 0) {
      text.append(minutes).append(" perc ");
    }
    if (rest > 0) {
      text.append(rest).append(" másodperc");
    }
    // Trimming drops the space left after the last unit when the smaller units are zero.
    return text.toString().trim();
  }

  static String describe(int type, int sub, long[] values) {
    // Anything but type 3 with exactly six values yields an empty string.
    if (type != 3 || values == null || values.length != 6) {
      return "";
    }
    StringBuilder result = new StringBuilder();
    // Sub-kinds 0 and 11 share one layout, and 7 is a speed effect with a duration; any other
    // sub-kind gives an empty string.
    switch (sub) {
      case 0:
      case 11:
        if (values[0] > 0) {
          result.append("TP visszatöltés: +").append(number(values[0])).append('\n');
        }
        if (values[1] > 0) {
          result.append("MP visszatöltés: +").append(number(values[1])).append('\n');
        }
        if (values[2] != 0) {
          result.append("Mérgezés megszüntetése\n");
        }
        if (values[3] > 0) {
          result.append("TP visszatöltés: +").append(number(values[3])).append("%\n");
        }
        if (values[4] > 0) {
          result.append("MP visszatöltés: +").append(number(values[4])).append("%\n");
        }
        break;
      case 7:
        // The first value selects which speed label is shown; values other than 7 and 8 add
        // nothing.
        if (values[0] == 7) {
          result.append("Támadósebesség: +").append(number(values[1])).append("%\n");
        } else if (values[0] == 8) {
          result.append("Mozgási sebesség: +").append(number(values[1])).append("%\n");
        }
        // The duration line needs a label before it, so an unknown first value still gives an
        // empty result.
        if (result.length() > 0 && values[2] > 0) {
          result.append(duration(values[2])).append('\n');
        }
        break;
      default:
        break;
    }
    return result.toString();
  }
}
