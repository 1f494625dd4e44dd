package hu.branolio.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The obligation to start the app again after its own update. It is kept in SharedPreferences,
 * since the package replacement ends the process.
 */
final class R2UpdateRestart201 {
    private R2UpdateRestart201() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("r2-update-restart-201", Context.MODE_PRIVATE);
    }

    static void arm(Activity activity, int target) { prefs(activity).edit().putInt("target", target).commit(); }

    static void clear(Activity activity) { prefs(activity).edit().remove("target").commit(); }

    /** After STATUS_SUCCESS: starts the app again and discharges the obligation. */
    static void launch(Activity activity) {
        clear(activity);
        Intent start = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (start != null) activity.startActivity(start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /** At every begin: an obligation that the installed version meets is discharged. */
    static void opened(Activity activity) {
        int target = prefs(activity).getInt("target", 0);
        try {
            if (target > 0 && activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0)
                .versionCode >= target) clear(activity);
        } catch (Exception unreadable) { }
    }
}
