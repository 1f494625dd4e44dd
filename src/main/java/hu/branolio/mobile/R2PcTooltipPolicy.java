/*
 * Static rules for item tooltips that classify socket values, pick a magic defence value and
 * decide which generation and subtype pairs own a metin.
 */
package hu.branolio.mobile;

final class R2PcTooltipPolicy {
  static final int ERROR_METIN = 28960;
  static final int SOCKETS = 4;

  private R2PcTooltipPolicy() {
  }

  static boolean reference(long value) {
    return value > 2 && value <= 2_000_000;
  }

  /**
   * Values 1 and 2 pass through unchanged, values from 3 to 2,000,000 give 1 or 2 for type 10 with
   * sub 0 or 1 and give 1 for type 3 with sub 21, 29 or 30, and anything else gives 0.
   */
  static int socketKind(long value, int type, int sub) {
    if (value == 1 || value == 2) return (int) value;
    if (!reference(value)) return 0;
    if (type == 10 && (sub == 0 || sub == 1)) return sub + 1;
    if (type == 3 && (sub == 21 || sub == 29 || sub == 30)) return 1;
    return 0;
  }

  static long magicDefence(int type, long[] values) {
    if (type != 2 || values == null || values.length != 6 || values[0] <= 0)
      return 0;
    return values[0];
  }

  /**
   * Because && binds tighter than ||, generation 1 accepts any sub from 0 to 255 and generation 2
   * accepts all of them except 3, 5 and 6.
   */
  static boolean metinOwner(int generation, int sub) {
    if (sub < 0 || sub > 255) return false;
    return generation == 1 || generation == 2 && sub != 3 && sub != 5 &&
        sub != 6;
  }
}
