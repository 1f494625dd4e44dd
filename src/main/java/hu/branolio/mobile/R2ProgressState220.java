/*
 * Builds one fixed snapshot of the update screen's text and progress from a single set of updater
 * values, in Hungarian or English. The constructor first works out the progress numbers. It then
 * picks the title, hint, detail and speed lines and the action label from the phase, mode and
 * reason strings, and later steps override earlier ones. problem is static and package-visible, so
 * it can turn a reason code into a hint without building a state. text is the one place that
 * chooses the language.
 */
package hu.branolio.mobile;

import java.util.Locale;

final class R2ProgressState220 {
    /**
     * Each field is assigned once in the constructor. speed stays an empty string unless one of
     * the three speed cases below applies.
     */
    final String title, subtitle, hint, detail, speed, action;
    final double ratio;
    final int step;
    final boolean showAction;
    final long ready, total;

    /**
     * Locale.ROOT keeps the decimal separator a dot whatever the device locale, so 2.5 never turns
     * into 2,5.
     */
    private static String oneDecimal(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * phase and mode must be non-null because equals is called on them, while reason may be null.
     * The byte counters matter only in the download, verify and applying phases, and bps only in
     * download.
     */
    R2ProgressState220(String phase, String reason, String mode,
                       long downloaded, long size, long reused, long verifyTotal,
                       long bps, boolean english) {
        // In verify and applying the bar tracks reused against verifyTotal, and in download it
        // tracks downloaded against size. In every other phase ready and total stay 0, so no bar
        // is shown. Negative counters are clamped to 0.
        boolean active = phase.equals("verify") || phase.equals("applying");
        boolean downloadActive = active || phase.equals("download");
        ready = downloadActive
                ? Math.max(0, active ? reused : downloaded) : 0;
        total = downloadActive
                ? Math.max(0, active ? verifyTotal : size) : 0;
        // The clamp to 0..1 keeps a ready value above total from overfilling the bar. For example,
        // 25,000,000 downloaded of 100,000,000 gives 0.25, and a total of 0 gives 0 without
        // dividing.
        ratio = total > 0
                ? Math.max(0, Math.min(1, ready / (double) total))
                : 0;
        // Every phase other than checking, download and verify maps to step 3, including ready,
        // error, the install phases and unknown strings.
        step = phase.equals("checking") ? 0
                : phase.equals("download") ? 1
                : phase.equals("verify") ? 2
                : 3;

        // In the subtitle baseMode is tested before appMode, so base mode shows the first-setup
        // label even in install phases.
        boolean baseMode = mode.equals("base");
        boolean appMode = mode.equals("delta")
                || mode.equals("app")
                || phase.startsWith("install")
                || phase.equals("apk-ready")
                || phase.equals("waiting-approval")
                || phase.equals("restarting");
        subtitle = text(english,
                baseMode
                        ? "ELSŐ INDÍTÁS · JÁTÉKADATOK"
                        : appMode ? "KIS PROGRAMFRISSÍTÉS" : "JÁTÉKADATOK FRISSÍTÉSE",
                baseMode
                        ? "FIRST SETUP · GAME DATA"
                        : appMode ? "SMALL APP UPDATE" : "GAME DATA UPDATE");
        // This is the default hint, and several phases below replace it.
        String info = text(english,
                baseMode
                        ? "Csak az első beállításkor szükséges. A kész adatokat megtartjuk."
                        : "A meglévő játékadatok megmaradnak. Csak a változások frissülnek.",
                baseMode
                        ? "First setup only. Completed game data is kept."
                        : "Your existing game data is kept. Only changed files are updated.");
        String mainTitle;
        // An unknown phase string gets the generic preparing title and keeps the default hint.
        switch (phase) {
            case "checking":
                mainTitle = text(english, "Felkészülés a kalandra",
                        "Preparing your adventure");
                break;
            case "download":
                mainTitle = baseMode
                        ? text(english, "Játékadatok letöltése",
                        "Downloading game data")
                        : text(english, "Frissítések letöltése",
                        "Downloading updates");
                break;
            case "verify":
                mainTitle = text(english, "Fájlok ellenőrzése",
                        "Verifying files");
                break;
            case "applying":
                mainTitle = text(english, "Frissítés alkalmazása",
                        "Applying update");
                break;
            case "ready":
            case "bundled":
            case "restarting":
                mainTitle = text(english, "Készen állunk · játék indítása",
                        "Ready · starting game");
                break;
            case "cancelled":
                mainTitle = text(english, "A letöltés szünetel",
                        "Download paused");
                info = text(english,
                        "A már letöltött adatok megmaradtak. Folytathatod a letöltést.",
                        "Downloaded data is kept. You can resume the download.");
                break;
            // For error the hint always comes from problem, so a null or unlisted reason gives the
            // generic connection hint.
            case "error":
                mainTitle = text(english, "A frissítés szünetel",
                        "Update paused");
                info = problem(reason, english);
                break;
            case "install-permission":
                mainTitle = text(english, "Telepítési engedély szükséges",
                        "Installation permission needed");
                info = text(english,
                        "Az Androidban csak a játék saját frissítéseinek telepítését engedélyezd.",
                        "In Android settings, allow this game to install its own verified updates.");
                break;
            case "waiting-approval":
            case "apk-ready":
            case "installing":
            case "install-requested":
                mainTitle = text(english, "Programfrissítés telepítése",
                        "Installing app update");
                info = text(english,
                        "A kis programcsomagot az Android telepíti. A játékadatok megmaradnak.",
                        "Android installs the small code package. Your game data is kept.");
                break;
            default:
                mainTitle = text(english, "Frissítés előkészítése",
                        "Preparing update");
                break;
        }
        // A non-empty reason replaces any hint chosen by phase. For example, install-permission
        // with reason UPDATE_APK_HASH shows the verification-failed hint. error is skipped here
        // because its hint was already built from the same reason.
        if (reason != null && !reason.isEmpty() && !phase.equals("error")) {
            info = problem(reason, english);
        }
        title = mainTitle;
        hint = info;

        boolean permissionWait = phase.equals("install-permission");
        // The permission wait is tested before appMode because install-permission also counts as
        // appMode through its install prefix.
        String eta = permissionWait
                ? text(english, "Engedélyezés az Androidban",
                "Allow in Android settings")
                : appMode
                ? text(english, "Az Android visszajelzésére várunk",
                "Waiting for Android")
                : phase.equals("error") || phase.equals("cancelled")
                ? text(english, "A meglévő adatok megmaradtak",
                "Your existing data is kept")
                : text(english, "Kapcsolódás a NewPirateshez…",
                "Connecting to NewPirates…");
        // restarting is also appMode, so this later assignment is what replaces the
        // waiting-for-Android text with the starting message.
        if (phase.equals("ready") || phase.equals("bundled")
                || phase.equals("restarting")) {
            eta = text(english, "Játék indítása…", "Starting game…");
        }
        // Whenever a bar exists, this line replaces every text chosen above. For example, ready
        // 25,000,000 of 100,000,000 gives "25%   ·   25.0 / 100.0 MB", with decimal megabytes and
        // the percentage floored.
        if (total > 0) {
            eta = (int) Math.floor(100 * ratio) + "%   ·   "
                    + oneDecimal(Math.min(ready, total) / 1e6)
                    + " / " + oneDecimal(total / 1e6) + " MB";
        }
        detail = eta;
        String sub = "";
        // Speed uses decimal units: bps 2,500,000 gives "2.5 MB/s" and 800,000 gives "800.0 kB/s".
        if (phase.equals("download") && bps > 0) {
            sub = bps >= 1000000
                    ? oneDecimal(bps / 1e6) + " MB/s"
                    : oneDecimal(bps / 1000.0) + " kB/s";
            if (total > ready) {
                // Rounding up makes a partial second count. For example, 75,000,000 bytes left at
                // 2,500,000 bps gives 30 s.
                long seconds = (long) Math.ceil((total - ready) / (double) bps);
                // Estimates over one day are dropped, and only the rate is shown.
                if (seconds <= 86400) {
                    // Minutes and hours also round up: 150 s shows as 3 min and 3,601 s as 2 h.
                    sub += "   ·   " + text(english, "kb. ", "about ")
                            + (seconds < 60 ? seconds + " s"
                            : seconds < 3600
                            ? ((seconds + 59) / 60) + " min"
                            : ((seconds + 3599) / 3600) + " h");
                }
            }
        } else if (active) {
            // verify and applying only check local files, so they show this line even if bps is
            // non-zero.
            sub = text(english,
                    "Helyi ellenőrzés · nincs új letöltés",
                    "Local verification · no download");
        } else if (phase.equals("waiting-approval")) {
            sub = text(english,
                    "Ha az Android kéri, hagyd jóvá a kis frissítést.",
                    "Approve the small update if Android asks.");
        }
        speed = sub;
        // The button is offered for install-permission, error and cancelled, and for apk-ready
        // only when a reason was reported.
        showAction = phase.equals("install-permission") || phase.equals("error")
                || phase.equals("cancelled")
                || (phase.equals("apk-ready") && reason != null && !reason.isEmpty());
        // The confirmation reason outranks the phase when choosing the label, which matches the
        // hint problem gives for that code. A label is computed even when showAction is false.
        action = "UPDATE_INSTALL_CONFIRMATION".equals(reason)
                ? text(english, "Android telepítő megnyitása",
                "Open Android installer")
                : permissionWait
                ? text(english, "Telepítés engedélyezése",
                "Allow installation")
                : phase.equals("apk-ready")
                ? text(english, "Telepítés újrapróbálása",
                "Retry installation")
                : text(english, "Folytatás / újrapróbálás",
                "Resume / try again");
    }

    /**
     * Codes are compared exactly. null is treated as empty, and empty or any unlisted code falls
     * through to the generic keep-data-and-retry hint.
     */
    static String problem(String code, boolean english) {
        if (code == null)
            code = "";
        if (code.equals("UPDATE_INSTALL_CONFIRMATION")) {
            return text(english,
                    "Az Android jóváhagyására várunk. Nyisd meg a telepítőt; új letöltés nem szükséges.",
                    "Android confirmation is pending. Open the installer; no new download is needed.");
        }
        if (code.equals("UPDATE_INSTALL_ABORTED")
                || code.equals("UPDATE_INSTALL_CANCELLED")) {
            return text(english,
                    "A telepítés megszakadt. Az újrapróbálás az Android jóváhagyását kéri; a kis fájl megmaradt.",
                    "Installation stopped. Retry requests Android confirmation; the small file is kept.");
        }
        if (code.equals("UPDATE_INSTALL_STORAGE")
                || code.equals("UPDATE_DISK_SPACE")
                || code.equals("UPDATE_BASE_DISK_SPACE")) {
            return text(english,
                    "Kevés a szabad hely. Szabadíts fel tárhelyet; a játékot és adatait ne töröld.",
                    "Free some storage space. Do not uninstall the game or erase its data.");
        }
        if (code.equals("UPDATE_INSTALL_BLOCKED")
                || code.equals("UPDATE_INSTALL_DEVELOPER")) {
            return text(english,
                    "Az Android blokkolta a telepítést. Ez nem általános tárhelyengedély-hiány.",
                    "Android blocked installation. This is not a general storage-permission issue.");
        }
        if (code.equals("UPDATE_APK_READ_ACCESS")) {
            return text(english,
                    "A kis frissítőfájl nem olvasható. Próbáld újra; nem kell teljes tárhely-hozzáférés.",
                    "The small update file cannot be read. Retry; full storage access is not required.");
        }
        if (code.equals("UPDATE_INSTALL_PERMISSION")) {
            return text(english,
                    "Engedélyezd az alkalmazás saját frissítésének telepítését az Android beállításaiban.",
                    "Allow this app to install its own update in Android settings.");
        }
        if (code.equals("UPDATE_INSTALL_INVALID")
                || code.equals("UPDATE_APK_HASH")
                || code.equals("UPDATE_APK_SIGNER")) {
            return text(english,
                    "A frissítőcsomag ellenőrzése sikertelen. A meglévő játék és az adatok megmaradtak.",
                    "The update package could not be verified. Your existing game and data are kept.");
        }
        return text(english,
                "A meglévő adatok megmaradtak. Ellenőrizd az internetet és próbáld újra.",
                "Your existing data is kept. Check your connection and retry.");
    }

    /**
     * Hungarian is the default, and english selects the second argument.
     */
    private static String text(boolean english, String huText, String enText) {
        return english ? enText : huText;
    }
}
