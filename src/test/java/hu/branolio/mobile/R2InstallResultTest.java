/*
 * Sends the installer's result broadcast to R2ApkInstallResult for a real shadow session and
 * checks how R2UpdateResumeActivity201 handles it. setUp clears the static confirmation holder,
 * creates a session and begins diagnostics for it. deliver broadcasts a status with the session
 * ids and an optional confirmation intent, asserts that the resume activity was started, and
 * builds it. Outcomes are read from the next started activity, from R2InstallConsent228, and from
 * the JSON snapshots of R2MobileUpdate and R2InstallDiagnostics214.
 */
package hu.branolio.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The installer's result broadcast, through R2ApkInstallResult into R2UpdateResumeActivity201. */
@RunWith(RobolectricTestRunner.class)
public class R2InstallResultTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private int session;

    @Before public void setUp() throws Exception {
        R2InstallConsent228.clear(); // static; another test may have left a confirmation
        session = app.getPackageManager().getPackageInstaller().createSession(
            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        R2InstallDiagnostics214.begin(app, session, 2);
    }

    /** The host's launch activity, which the manifest here lacks. */
    static ComponentName launcher(Context context) {
        ComponentName player = new ComponentName(context, "hu.branolio.mobile.Player");
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter makes the activity findable as the app's launch target.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(player);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(player, main);
        return player;
    }

    /** Broadcasts the result as the session's PendingIntent does; the resume activity it starts. */
    private ActivityController<R2UpdateResumeActivity201> deliver(int status, Intent confirm) {
        // The session id goes under both the app's own "r2_session" key and the platform's
        // EXTRA_SESSION_ID key.
        app.sendBroadcast(new Intent(app, R2ApkInstallResult.class).putExtra("r2_session", session)
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        // The broadcast must lead to the resume activity, whatever the status is.
        assertEquals(R2UpdateResumeActivity201.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(R2UpdateResumeActivity201.class, started).setup();
    }

    @Test public void pendingActionKeepsTheConfirmationAndBringsItToTheFront() throws Exception {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        ActivityController<R2UpdateResumeActivity201> screen = deliver(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        // The screen gets focus and the looper is drained before the started confirmation is
        // checked.
        screen.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(R2InstallConsent228.available());
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        // While the confirmation is pending, the resume screen stays open.
        assertFalse(screen.get().isFinishing());
    }

    @Test public void successLaunchesTheRestartAndFailureRecordsItsCode() throws Exception {
        ComponentName player = launcher(app);
        // Success finishes the screen, starts the launcher activity and sets the update state to
        // "restarting".
        assertTrue(deliver(PackageInstaller.STATUS_SUCCESS, null).get().isFinishing());
        assertEquals(player, shadowOf(app).getNextStartedActivity().getComponent());
        assertTrue(R2MobileUpdate.snapshot().contains("\"state\":\"restarting\""));
        // A storage failure is recorded as UPDATE_INSTALL_STORAGE, both in the diagnostics and as
        // the update error. The state returns to "apk-ready".
        assertTrue(deliver(PackageInstaller.STATUS_FAILURE_STORAGE, null).get().isFinishing());
        assertEquals("UPDATE_INSTALL_STORAGE", new JSONObject(R2InstallDiagnostics214.snapshot(app)).getString("code"));
        JSONObject state = new JSONObject(R2MobileUpdate.snapshot());
        assertEquals("apk-ready", state.getString("state"));
        assertEquals("UPDATE_INSTALL_STORAGE", state.getString("error"));
    }

    @Test public void requestWithNothingStagedDoesNothing() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        String before = R2MobileUpdate.snapshot();
        // With nothing staged, request leaves the snapshot unchanged and starts no activity.
        R2ApkInstaller.request(game);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, R2MobileUpdate.snapshot());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
