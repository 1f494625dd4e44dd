/*
 * Stores the current PackageInstaller session and its result in a private SharedPreferences file,
 * so outcomes persist and can be checked or reported later. begin records a new session, and
 * accepts tells whether an incoming intent refers to it. record saves the result extras and
 * returns an error code. snapshot exports the stored values as JSON.
 */
package hu.branolio.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** Persists PackageInstaller session state and install results. */
final class R2InstallDiagnostics214 {
  private static final String VERIFY_REASON = "android.content.pm.extra.DEVELOPER_VERIFICATION_FAILURE_REASON";
  private R2InstallDiagnostics214() {}

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("r2-install-outcome-v214", Context.MODE_PRIVATE);
  }

  static void begin(Context context, int session, int target) throws IOException {
    // Clearing first drops the previous session's result; commit is synchronous, and a failed
    // write, a negative session or a non-positive target throws UPDATE_INSTALL_STATE.
    if (session < 0 || target <= 0 || !prefs(context).edit().clear()
        .putInt("session", session).putInt("target", target)
        .putLong("started", System.currentTimeMillis()).commit())
      throw new IOException("UPDATE_INSTALL_STATE");
  }

  /**
   * With nothing recorded, the stored session reads as -1; the decision itself is made by
   * R2InstallOutcome214.belongs.
   */
  static boolean accepts(Context context, Intent value) {
    return value != null && R2InstallOutcome214.belongs(prefs(context).getInt("session", -1),
        value.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1),
        value.getIntExtra("r2_session", -1));
  }

  static String record(Context context, Intent value) {
    // A missing status extra is treated as a failure.
    int status = value.getIntExtra(PackageInstaller.EXTRA_STATUS,
        PackageInstaller.STATUS_FAILURE);
    // Only the presence of this extra marks a developer-verification failure; its integer value is
    // stored separately, or -1 if absent.
    boolean developerVerification = value.hasExtra(VERIFY_REASON);
    int legacy = value.getIntExtra("android.content.pm.extra.LEGACY_STATUS", 0);
    String code = R2InstallOutcome214.error(status, developerVerification);
    // The platform message passes through R2InstallOutcome214.bounded before it is stored and
    // logged.
    String message = R2InstallOutcome214.bounded(value.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
    prefs(context).edit().putInt("status", status).putInt("legacy", legacy)
        .putBoolean("developerVerification", developerVerification)
        .putInt("verificationReason", value.getIntExtra(VERIFY_REASON, -1))
        .putString("message", message).putString("code", code)
        .putLong("observed", System.currentTimeMillis()).commit();
    Log.i("R2Update", "R2_INSTALL_RESULT session=" + prefs(context).getInt("session", -1)
      + " status=" + status + " legacy=" + legacy + " code=" + code
      + " developerVerification=" + developerVerification + " message=" + message);
    return code;
  }

  /**
   * Missing keys read as defaults, so a store with no session reports session -1, target 0 and a
   * failure status.
   */
  static String snapshot(Context context) {
    try {
      SharedPreferences data = prefs(context);
      return new JSONObject()
        .put("session", data.getInt("session", -1))
        .put("target", data.getInt("target", 0))
        .put("status", data.getInt("status", PackageInstaller.STATUS_FAILURE))
        .put("legacy", data.getInt("legacy", 0))
        .put("code", data.getString("code", ""))
        .put("message", data.getString("message", ""))
        .put("developerVerification", data.getBoolean("developerVerification", false))
        .put("verificationReason", data.getInt("verificationReason", -1))
        .toString();
    } catch (JSONException ignored) { return "{}"; }
  }
}
