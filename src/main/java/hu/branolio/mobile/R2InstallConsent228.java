/*
 * Keeps one pending install-confirmation intent and its session in static state guarded by the
 * class lock, and launches it from the foreground activity. offer stores the intent once the
 * diagnostics accept its session, and foreground registers the current activity and retries. open
 * checks window state and that the session still exists before starting the confirmation. clear
 * drops everything once the session is gone.
 */
package hu.branolio.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;

/** Holds the latest install confirmation request for the PackageInstaller session and shows it in the foreground. */
final class R2InstallConsent228 {
  /**
   * Weak, so a stored activity can still be collected after it is destroyed.
   */
  private static WeakReference<Activity> owner = new WeakReference<>(null);
  private static Intent pending;
  private static int session = -1;
  /**
   * opened and openedAt limit repeated launches of the same confirmation.
   */
  private static boolean opened;
  private static long openedAt;
  private R2InstallConsent228() {}

  static synchronized void offer(Context context, Intent value) {
    if (!R2InstallDiagnostics214.accepts(context, value)) return;
    Intent confirmation = value.getParcelableExtra(Intent.EXTRA_INTENT);
    if (confirmation == null) {
      R2MobileUpdate.installerState("apk-ready", "UPDATE_INSTALL_CONSENT");
      return;
    }
    pending = new Intent(confirmation);
    // Falls back to the r2_session extra when the platform session id is absent, matching how
    // accepts reads it.
    session = value.getIntExtra(PackageInstaller.EXTRA_SESSION_ID,
      value.getIntExtra("r2_session", -1));
    // A new confirmation may be shown even if the previous one was already opened.
    opened = false; openedAt = 0;
    R2MobileUpdate.installerState("apk-ready", "UPDATE_INSTALL_CONFIRMATION");
    Activity activity = owner.get();
    if (activity != null) open(activity, false);
  }

  static synchronized void foreground(Activity activity) {
    owner = new WeakReference<>(activity);
    if (pending != null && !opened) open(activity, false);
  }

  static synchronized boolean available() { return pending != null; }

  static synchronized void clear() {
    pending = null; session = -1; opened = false; openedAt = 0;
  }

  /**
   * Returns true while a confirmation is pending, even if it cannot be shown now, and false once
   * nothing is pending or the state was cleared.
   */
  static synchronized boolean open(Activity activity, boolean redisplay) {
    if (pending == null) return false;
    if (activity == null || !R2InstallPolicy228.canPresent(
        activity.hasWindowFocus(), activity.isFinishing(), activity.isDestroyed())) return true;
    Intent identity = new Intent().putExtra("r2_session", session);
    // The stored session must still match the recorded one, or the stale request is dropped.
    if (!R2InstallDiagnostics214.accepts(activity, identity)) { clear(); return false; }
    try {
      if (activity.getPackageManager().getPackageInstaller().getSessionInfo(session) == null) {
        clear();
        return false;
      }
    } catch (RuntimeException cause) {
      R2MobileUpdate.installerState("apk-ready", "UPDATE_INSTALL_CONSENT");
      return true;
    }
    // With redisplay, a relaunch is allowed only 1500 ms after the last one; without it, an opened
    // request is not relaunched.
    if (opened && (!redisplay || SystemClock.elapsedRealtime() - openedAt < 1500L)) return true;
    // A copy is started so the stored intent stays unchanged for later relaunches.
    Intent request = new Intent(pending);
    opened = true;
    openedAt = SystemClock.elapsedRealtime();
    activity.runOnUiThread(() -> {
      try {
        activity.startActivity(request);
        Log.i("R2Update", "R2_INSTALL228_CONSENT_FOREGROUND session=" + session);
      } catch (RuntimeException cause) {
        R2MobileUpdate.installerState("apk-ready", "UPDATE_INSTALL_CONSENT");
      }
    });
    return true;
  }
}
