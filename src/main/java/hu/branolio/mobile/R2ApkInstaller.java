/*
 * Installs the staged update APK on a background thread through a PackageInstaller session,
 * reporting each stage through R2MobileUpdate.installerState. Both public entry points call the
 * synchronized request with a different confirm flag. That method refuses to start while the
 * static running flag is set, and the flag is cleared only in the worker's finally block. The
 * worker checks the file, its signer and free space, creates and fills a session, arms
 * R2UpdateRestart201, then commits with a broadcast PendingIntent aimed at R2ApkInstallResult. On
 * any exception the worker clears the restart, resets the state to apk-ready with an error code,
 * and abandons any uncommitted session.
 */
package hu.branolio.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Mobilplatform csomagtelepítő: PackageInstaller session + BroadcastReceiver. */
public final class R2ApkInstaller {
    /**
     * Guarded by the class monitor: it is set inside the synchronized request and reset in a
     * synchronized block, so a second call made while a worker runs returns without starting
     * another thread.
     */
    private static boolean running;
    private R2ApkInstaller(){}
    /**
     * request passes confirm as true and automatic passes false; the flag reaches
     * R2InstallConsent228.open and the SDK 31+ user-action decision.
     */
    public static void request(Activity activity) { request(activity, true); }
    public static void automatic(Activity activity) { request(activity, false); }
    private static synchronized void request(Activity activity, boolean confirm) {
        if (R2InstallConsent228.open(activity, confirm) || running || activity==null||R2MobileUpdate.apk()==null) return;
        // Without the install-unknown-apps permission the call hands off to
        // R2MobileUpdate.denied237 and returns before running is set.
        if (!activity.getPackageManager().canRequestPackageInstalls()) { R2MobileUpdate.denied237(activity); return; }
        // Captured on the calling thread before running is set; a non-empty last install error
        // counts as a previous rejection for R2InstallPolicy228.requireConfirmation.
        boolean rejected=!R2MobileUpdate.lastInstallError228().isEmpty();
        running=true;
        File file=R2MobileUpdate.apk();
        R2MobileUpdate.installerState("installing", "");
        new Thread(()->{
            PackageInstaller packageInstaller = activity.getPackageManager().getPackageInstaller();
            // -1 means no session was created yet; the finally block abandons only non-negative
            // ids.
            int session=-1;
            boolean committed=false;
            try {
                // Only a staged APK with a valid signer is installed.
                R2InstallAccess220.readable(file);
                if (!R2MobileUpdate.validStaged(activity, file)) throw new IOException("UPDATE_APK_SIGNER");
                // The session needs another copy of the APK plus a fixed margin, so insufficient
                // space fails before the restart request is armed.
                if (activity.getFilesDir().getUsableSpace() < file.length() + 64L * 1048576L) {
                    throw new IOException("UPDATE_DISK_SPACE");
                }
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(activity.getPackageName());
                params.setSize(file.length());
                // True only when the app holds the permission to update without user action; it is
                // one input to the confirmation policy.
                boolean silent = activity.checkSelfPermission("android.permission.UPDATE_PACKAGES_WITHOUT_USER_ACTION") == PackageManager.PERMISSION_GRANTED;
                // setRequireUserAction exists only from API 31, so older releases keep the
                // installer's default behaviour.
                if (Build.VERSION.SDK_INT >= 31) params.setRequireUserAction(R2InstallPolicy228.requireConfirmation(confirm, rejected, Build.VERSION.SDK_INT, activity.getApplicationInfo().targetSdkVersion, silent) ? PackageInstaller.SessionParams.USER_ACTION_REQUIRED : PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                session = packageInstaller.createSession(params);
                R2InstallDiagnostics214.begin(activity, session, R2MobileUpdate.targetCode());
                try (PackageInstaller.Session installSession = packageInstaller.openSession(session)) {
                    try (InputStream input = new FileInputStream(file);
                         OutputStream output = installSession.openWrite("base.apk", 0, file.length())) {
                        byte[] buffer = new byte[65536];
                        // Copies in 64 KiB chunks, and fsync runs before the stream closes so the
                        // written bytes reach storage before commit.
                        for (int read; (read = input.read(buffer))!=-1;) output.write(buffer,0,read);
                        installSession.fsync(output);
                    }
                    Intent result=new Intent(activity, R2ApkInstallResult.class);
                    result.putExtra("r2_session", session);
                    // Using the session id in both the action and the PendingIntent request code
                    // keeps one session's result intent from replacing another's under
                    // FLAG_UPDATE_CURRENT.
                    result.setAction(activity.getPackageName()+".R2_INSTALL_RESULT."+session);
                    // FLAG_MUTABLE on API 31+ lets the installer add its status extras to the
                    // broadcast.
                    PendingIntent intent=PendingIntent.getBroadcast(activity, session, result,
                        PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT>=31?PendingIntent.FLAG_MUTABLE:0));
                    // Arm the restart obligation before the irreversible commit request.
                    R2UpdateRestart201.arm(activity, R2MobileUpdate.targetCode());
                    R2MobileUpdate.installerState("install-requested", "");
                    installSession.commit(intent.getIntentSender());
                    // Set only after commit returns, so if commit throws the finally block still
                    // abandons the session.
                    committed = true;
                }
            } catch (Exception error) {
                R2UpdateRestart201.clear(activity);
                String code = error.getMessage();
                // Only messages of the form UPDATE_ plus 1 to 48 capitals, digits or underscores
                // are kept; "UPDATE_DISK_SPACE" passes, while a library message such as
                // "Permission denied" or a null message becomes UPDATE_INSTALL.
                R2MobileUpdate.installerState("apk-ready",
                    code != null && code.matches("UPDATE_[A-Z0-9_]{1,48}")
                        ? code : "UPDATE_INSTALL");
            } finally {
                // A created session is abandoned unless it was committed.
                if (session>=0 && !committed) {
                    // Abandon failures are swallowed so that running is still reset afterwards.
                    try { packageInstaller.abandonSession(session); } catch(RuntimeException ignored) {}
                }
                synchronized(R2ApkInstaller.class){running=false;}
            }
        }, "R2-Apk-Installer").start();
    }
}
