package hu.branolio.mobile;

/** Pure install policy. */
final class R2InstallPolicy228 {
    private R2InstallPolicy228() {}

    static boolean requireConfirmation(boolean markerStart, boolean accepted, int apiLevel, int targetContent,
                                       boolean installedSignatureMatches) {
        // A marker start or an accepted state always forces confirmation. Otherwise confirmation
        // is required whenever R2UpdateFlow201.unattended returns false.
        if (markerStart || accepted) return true;
        return !R2UpdateFlow201.unattended(apiLevel, targetContent, installedSignatureMatches, true);
    }

    static boolean canPresent(boolean guidanceVisible, boolean validated, boolean installing) {
        return guidanceVisible && !validated && !installing;
    }
}
