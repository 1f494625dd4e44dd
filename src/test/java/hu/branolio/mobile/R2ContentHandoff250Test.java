/*
 * Drives R2ContentHandoff250 from a plain game activity. The handoff helper calls start with a
 * callback that counts its calls and returns the armed flag. It then builds the handoff screen
 * from the intent the game started, gives the screen focus and drains the looper. gameDies fires
 * the death recipients registered on the "old" binder extra. Afterwards the screen either starts
 * the launcher activity and finishes, or stays open with its fallback text.
 */
package hu.branolio.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** R2ContentHandoff250 asks the game to finish, then starts it again once the game's process is gone. */
@RunWith(RobolectricTestRunner.class)
public class R2ContentHandoff250Test {
    private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    private int asked;

    private R2ContentHandoff250 handoff(boolean armed) {
        // The callback's return value decides whether the game's exit is followed by a restart;
        // asked counts how often the screen called it.
        R2ContentHandoff250.start(game, true, () -> { asked++; return armed; });
        R2ContentHandoff250 screen = Robolectric.buildActivity(R2ContentHandoff250.class,
            shadowOf(game).getNextStartedActivity()).setup().windowFocusChanged(true).get();
        idle(0);
        return screen;
    }

    /**
     * idleFor moves the looper clock forward, so posts delayed by up to ms run.
     */
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** The death notice the game's binder gives when its process ends. */
    private static void gameDies(R2ContentHandoff250 screen) {
        IBinder old = screen.getIntent().getExtras().getBinder("old");
        for (IBinder.DeathRecipient recipient : shadowOf((Binder) old).getDeathRecipients()) recipient.binderDied();
        idle(0);
    }

    @Test public void asksTheGameToFinishThenStartsItWhenItsProcessIsGone() {
        ComponentName player = R2InstallResultTest.launcher(game);
        R2ContentHandoff250 screen = handoff(true);
        assertEquals(1, asked);
        // Asking finishes the game activity and kills the current process, which ShadowProcess
        // only records.
        assertTrue(game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        gameDies(screen);
        // The component started is the one registered by R2InstallResultTest.launcher.
        assertEquals(player, shadowOf(screen).getNextStartedActivity().getComponent());
        assertTrue(screen.isFinishing());
    }

    @Test public void asksOncePerAttemptAndFallsBackWithoutAGameToStart() {
        R2ContentHandoff250 screen = handoff(false);
        // After one second, the callback has still been called only once.
        idle(1000);
        assertEquals(1, asked);
        ViewGroup box = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        View retry = box.getChildAt(1);
        assertEquals(View.GONE, retry.getVisibility());
        // The retry view appears within 8 seconds in total; it was still hidden at 1 second.
        idle(7000);
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        // Each retry click asks again.
        assertEquals(2, asked);
        gameDies(screen);
        // With the callback returning false, the game's death starts nothing. The screen stays
        // open, showing text that begins "The update is saved."
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
        assertTrue(((TextView) box.getChildAt(0)).getText().toString().startsWith("The update is saved."));
    }
}
