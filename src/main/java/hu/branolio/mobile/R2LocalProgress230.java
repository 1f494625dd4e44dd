/*
 * Supplies English or Hungarian headings and hints for the local verification stages of an app
 * update. title maps a stage key to its heading and returns an empty string for unknown keys. hint
 * chooses between a stalled-progress message and the normal explanation.
 */
package hu.branolio.mobile;

/** Pure public copy for real local verification states. */
final class R2LocalProgress230 {
    static String title(String stage, boolean english) {
        // A switch on a String throws NullPointerException when stage is null, so callers must
        // pass a key.
        switch (stage) {
            case "package": return english ? "Verifying prepared app" : "Előkészített program hitelesítése";
            case "patch": return english ? "Checking downloaded update" : "Letöltött javítás ellenőrzése";
            case "assemble": return english ? "Preparing the small app update" : "Kis programfrissítés összeállítása";
            case "installed": return english ? "Checking installed app" : "Telepített program ellenőrzése";
            default: return "";
        }
    }

    /**
     * The stalled text tells the user that Back pauses the work and that files are kept; the
     * normal text explains that the step runs locally.
     */
    static String hint(boolean stalled, boolean english) {
        if (stalled) return english
                ? "Local verification has not advanced recently. Back lets you pause; downloaded files and game data are kept."
                : "A helyi ellenőrzés egy ideje nem haladt. A Vissza gombbal szüneteltetheted; a letöltött fájlok és játékadatok megmaradnak.";
        return english
                ? "Local work, not another game download. No shared-storage permission is needed. Android confirmation is requested only when the app update is ready."
                : "Helyi művelet, nem újabb játékletöltés. Nem igényel közös tárhelyengedélyt. Android-jóváhagyást csak a kész programfrissítés kér.";
    }

    private R2LocalProgress230() {}
}
