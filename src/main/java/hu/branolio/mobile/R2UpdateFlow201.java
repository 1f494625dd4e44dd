package hu.branolio.mobile;

/** When the app's own update installs without a prompt, and when the progress screen starts it. */
final class R2UpdateFlow201 {
    private R2UpdateFlow201() {}

    /**
     * Android installs an update without asking from API 31 on, for an installer that holds
     * UPDATE_PACKAGES_WITHOUT_USER_ACTION and updates itself, when the app's target SDK is recent
     * enough for the platform: 29 on API 31-32, 30 on 33, 31 on 34, then two below the platform.
     */
    static boolean unattended(int apiLevel, int targetSdk, boolean granted, boolean selfUpdate) {
        int minimum = apiLevel >= 35 ? apiLevel - 2 : apiLevel == 34 ? 31 : apiLevel == 33 ? 30 : 29;
        return apiLevel >= 31 && granted && selfUpdate && targetSdk >= minimum;
    }

    /** The progress screen starts the install by itself once a run, for a ready APK without error. */
    static boolean automatic(String state, String error, boolean attempted) {
        return "apk-ready".equals(state) && (error == null || error.isEmpty()) && !attempted;
    }
}
