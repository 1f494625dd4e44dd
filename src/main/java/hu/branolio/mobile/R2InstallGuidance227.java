/*
 * Turns install result codes into short user-facing text. diagnostic builds a one-line label from
 * a code plus the Android API level and version. hint picks an English or Hungarian instruction
 * for an install phase or reason code. Both methods keep no state and return the caller's fallback
 * when nothing matches, so they can take the UPDATE_INSTALL_* codes produced by
 * R2InstallOutcome214 directly.
 */
package hu.branolio.mobile;

/**
 * Pure user-facing install vocabulary for small Android updates.
 */
final class R2InstallGuidance227 {
    private R2InstallGuidance227() {}

    static String diagnostic(String code, int api, int version, String fallback) {
        if (code == null || code.isEmpty()) return fallback;
        // A code that does not fit the pattern (UPDATE_ followed by 1 to 48 uppercase letters,
        // digits or underscores) is never echoed back; the generic UPDATE_ERROR label replaces it.
        if (!code.matches("UPDATE_[A-Z0-9_]{1,48}")) return "UPDATE_ERROR · API" + api + " · v" + version;
        // substring(7) removes the 7-character "UPDATE_" prefix. For example,
        // "UPDATE_INSTALL_BLOCKED" with api 30 and version 5 gives "INSTALL_BLOCKED · API30 · v5".
        return code.substring(7) + " · API" + api + " · v" + version;
    }

    /**
     * Checks run in a fixed order, so the confirmation reason wins over the install-permission
     * phase, and that phase wins over every other reason; for example phase install-permission
     * with reason UPDATE_INSTALL_BLOCKED gives the permission text, not the blocked text.
     */
    static String hint(String phase, String reason, boolean english, String fallback) {
        if ("UPDATE_INSTALL_CONFIRMATION".equals(reason)) return english
                ? "Open the Android installer below and approve the small update. Your game data is kept."
                : "Nyisd meg lent az Android telepítőjét és hagyd jóvá a kis frissítést. A játékadatok megmaradnak.";
        if ("install-permission".equals(phase)) return english
                ? "Allow NewPirates in the Android panel, then return here. This is not storage permission."
                : "A megnyílő Android-panelen a NewPirates telepítését engedélyezd, majd térj vissza. Ez nem tárhelyengedély.";
        if ("UPDATE_INSTALL_CANCELLED".equals(reason) || "UPDATE_INSTALL_ABORTED".equals(reason)) return english
                ? "Android did not finish installation. Retry now explicitly opens Android confirmation; the small file is kept."
                : "Az Android nem fejezte be a telepítést. Az újrapróbálás jóváhagyást kér; a kis fájl megmaradt.";
        if ("UPDATE_INSTALL_BLOCKED".equals(reason) || "UPDATE_INSTALL_DEVELOPER".equals(reason)) return english
                ? "Android blocked the small update. Keep the game installed and send us the error shown above."
                : "Az Android letiltotta a kis frissítést. Ne töröld a játékot; küldd el a fent látható hibakódot.";
        if ("UPDATE_INSTALL_CONSENT".equals(reason)) return english
                ? "The Android confirmation could not open. Return to this screen and retry; game data is kept."
                : "Az Android jóváhagyási ablaka nem nyílt meg. Térj vissza ide és próbáld újra; az adatok megmaradnak.";
        return fallback;
    }
}
