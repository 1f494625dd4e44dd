/*
 * R2FullConsent202.ask waits for the user's answer to a dialog. The helper therefore runs it on
 * another thread while the test thread pumps the main looper, waits for the dialog, clicks a
 * button and joins. The positive button must give true and the negative button false.
 */
package hu.branolio.mobile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class R2FullConsent202Test {
    private static Object ask(Activity a, int button) throws Exception {
        AtomicReference<Object> out = new AtomicReference<>();
        ShadowAlertDialog.reset();
        // An exception is stored as the result, so a failing ask shows up in the returned value
        // rather than being lost on the other thread.
        Thread t = new Thread(() -> { try { out.set(R2FullConsent202.ask(a, 1_234_000_000L)); } catch (Exception e) { out.set(e); } });
        t.start();
        AlertDialog d;
        // Up to 500 polls 10 ms apart give the dialog about five seconds to appear.
        for (int i = 0; (d = ShadowAlertDialog.getLatestAlertDialog()) == null && i < 500; i++) { shadowOf(getMainLooper()).idle(); Thread.sleep(10); }
        // 1 234 000 000 bytes is shown to one decimal place as "1.2 GB".
        assertTrue(shadowOf(d).getMessage().toString().contains(": 1.2 GB."));
        d.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
        t.join(5000);
        return out.get();
    }

    @Test public void downloadAcceptsAndCancelRefuses() throws Exception {
        Activity a = Robolectric.setupActivity(Activity.class);
        assertEquals(true, ask(a, AlertDialog.BUTTON_POSITIVE));
        assertEquals(false, ask(a, AlertDialog.BUTTON_NEGATIVE));
    }
}
