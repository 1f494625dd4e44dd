/*
 * Runs R2MobileUpdate as it behaves with the update server out of reach. The import intent starts
 * a run and closes the screen. After a failed run, every later step refuses and changes nothing.
 * retry248 starts a run again only once, and cancel ends it. settled polls the static snapshot
 * until the worker leaves "checking".
 */
package hu.branolio.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** R2MobileUpdate's runs as this machine has them: the fixed update server is out of reach, so a run fails. */
@RunWith(RobolectricTestRunner.class)
public class R2UpdateRunTest {
    /**
     * A fully set-up activity used as the caller of each update step.
     */
    private Activity game;

    @Before public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        R2MobileUpdate.installerState("idle", ""); // the state is static; another class may have left one
    }

    /** Waits for the worker to end and returns its snapshot. */
    private static JSONObject settled() throws Exception {
        // Polls every 20 ms for up to 30 s, and fails the test if the run is still checking by
        // then.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            JSONObject s = new JSONObject(R2MobileUpdate.snapshot());
            if (!"checking".equals(s.getString("state"))) return s;
        }
        throw new AssertionError("still checking");
    }

    /**
     * The screen finishes at once while the run it started is still checking. Cancelling it then
     * ends the run as cancelled.
     */
    @Test public void importIntentStartsTheUpdateAndFinishes() throws Exception {
        Activity screen = Robolectric.buildActivity(R2UpdateResumeActivity201.class,
            new Intent("hu.branolio.mobile.IMPORT_BASE_DATA_215")).setup().get();
        assertTrue(screen.isFinishing());
        assertTrue(R2MobileUpdate.snapshot().contains("\"state\":\"checking\""));
        R2MobileUpdate.cancel();
        assertEquals("cancelled", settled().getString("state"));
    }

    /**
     * After an error, each step refuses. Idling the main looper runs any posted work, so the
     * absent started activity and the unchanged snapshot show nothing happened.
     */
    @Test public void aFailedRunRefusesOfferReviewAndContentSteps() throws Exception {
        R2MobileUpdate.begin(game);
        assertEquals("error", settled().getString("state"));
        String before = R2MobileUpdate.snapshot();
        assertFalse(R2MobileUpdate.choose248(game));
        assertFalse(R2MobileUpdate.requestProgram237(game));
        R2MobileUpdate.refreshAccess248(game);
        assertFalse(R2MobileUpdate.later248(game));
        assertFalse(R2MobileUpdate.inspect248(game));
        assertFalse(R2MobileUpdate.return248());
        assertFalse(R2MobileUpdate.probe250(game));
        assertFalse(R2MobileUpdate.apply250(game));
        assertFalse(R2MobileUpdate.relaunch250(game, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(before, R2MobileUpdate.snapshot());
    }

    /**
     * After a cancel, retry248 starts one run, and a second call while it runs is refused.
     * Cancelling that run reports UPDATE_CANCELLED.
     */
    @Test public void retryRunsAgainOnceAndCancelStopsIt() throws Exception {
        R2MobileUpdate.begin(game);
        R2MobileUpdate.cancel();
        assertEquals("cancelled", settled().getString("state"));
        assertTrue(R2MobileUpdate.retry248(game));
        assertFalse(R2MobileUpdate.retry248(game));
        R2MobileUpdate.cancel();
        JSONObject end = settled();
        assertEquals("cancelled", end.getString("state"));
        assertEquals("UPDATE_CANCELLED", end.getString("error"));
    }
}
