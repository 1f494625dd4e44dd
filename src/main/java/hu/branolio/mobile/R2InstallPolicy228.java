package hu.branolio.mobile;

/** Pure install policy. */
final class R2InstallPolicy228 {
    private R2InstallPolicy228() {}

    static boolean requireConfirmation(boolean confirm, boolean rejected, int apiLevel, int targetSdk,
                                       boolean granted) {
        // An explicit confirm request or an earlier rejected install always forces confirmation.
        // Otherwise confirmation is required whenever R2UpdateFlow201.unattended returns false.
        if (confirm || rejected) return true;
        return !R2UpdateFlow201.unattended(apiLevel, targetSdk, granted, true);
    }

    static boolean canPresent(boolean focused, boolean finishing, boolean destroyed) {
        return focused && !finishing && !destroyed;
    }
}
