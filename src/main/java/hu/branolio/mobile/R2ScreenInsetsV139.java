package hu.branolio.mobile;

/** Inset rules for the paths below API 30. */
final class R2ScreenInsetsV139 {
    private R2ScreenInsetsV139() {}

    /** The smaller of the system-window and stable inset, never below zero. */
    static int system(int systemWindow, int stable) { return Math.max(0, Math.min(systemWindow, stable)); }

    /** The keyboard's part of the bottom inset: what the system window adds over the stable inset. */
    static int ime(int systemWindowBottom, int stableBottom) { return Math.max(0, systemWindowBottom - stableBottom); }
}
