/*
 * Predicates that decide whether an update must be offered and whether a data source counts as
 * real content.
 */
package hu.branolio.mobile;

final class R2EntryUpdate237 {
  static final String OFFER = "program-required";

  private R2EntryUpdate237() {}

  static boolean matches(String expected, String installed) {
    return expected != null && expected.length() == 64 && expected.equals(installed);
  }

  static boolean needsOffer(int installed, int candidate, String expected,
      String currentSignature, boolean allowRepair) {
    // Only an upgrade counts; with allowRepair, a matching 64-character signature suppresses the
    // offer.
    return installed < candidate && (!allowRepair || !matches(expected, currentSignature));
  }

  static boolean realData(String source, long bytes, boolean installed) {
    return ("content".equals(source) || "base".equals(source))
      && (bytes > 0L || installed);
  }

  static boolean announce(String source, long bytes, boolean installed) {
    // A remote source is judged as if it were content, so it needs positive bytes or the installed
    // flag.
    return "remote".equals(source) && realData("content", bytes, installed);
  }
}
