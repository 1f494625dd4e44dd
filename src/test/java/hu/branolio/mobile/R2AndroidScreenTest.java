/*
 * Robolectric test of R2AndroidScreen. apply sets the window's keyboard mode, cutout mode and
 * system-bar behaviour. refresh re-reads whichever activity it is given, and snapshot reports
 * insets and size as JSON.
 */
package hu.branolio.mobile;

import static android.view.WindowManager.LayoutParams.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.Window;
import android.view.WindowInsetsController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class R2AndroidScreenTest {
    /**
     * Shared JSON prefix: zero insets, ready, no visible keyboard.
     */
    private static final String READY = "{\"left\":0,\"top\":0,\"right\":0,\"bottom\":0,\"ready\":true,\"imeVisible\":false,\"imeBottom\":0,";

    @Test public void applySetsTheWindowAndRefreshRereadsIt() {
        Activity a = Robolectric.setupActivity(Activity.class), b = Robolectric.setupActivity(Activity.class);
        Window w = a.getWindow();
        w.setSoftInputMode(SOFT_INPUT_STATE_VISIBLE | SOFT_INPUT_ADJUST_RESIZE);
        R2AndroidScreen.apply(a);
        // apply keeps the state bits but replaces the adjust mode with ADJUST_NOTHING.
        assertEquals(SOFT_INPUT_STATE_VISIBLE | SOFT_INPUT_ADJUST_NOTHING, w.getAttributes().softInputMode);
        assertEquals(LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, w.getAttributes().layoutInDisplayCutoutMode);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, w.getInsetsController().getSystemBarsBehavior());
        assertEquals(READY + "\"width\":320,\"height\":470}", R2AndroidScreen.snapshot());
        // Laying out b's decor at 300 by 200 and refreshing b shows that snapshot follows the last
        // refreshed activity.
        b.getWindow().getDecorView().layout(0, 0, 300, 200);
        R2AndroidScreen.refresh(b);
        assertEquals(READY + "\"width\":300,\"height\":200}", R2AndroidScreen.snapshot());
        w.setSoftInputMode(SOFT_INPUT_ADJUST_PAN);
        R2AndroidScreen.refresh(a);
        // refresh applies ADJUST_NOTHING again after the mode was changed to PAN, and the snapshot
        // returns to a's size.
        assertEquals(SOFT_INPUT_ADJUST_NOTHING, w.getAttributes().softInputMode);
        assertEquals(READY + "\"width\":320,\"height\":470}", R2AndroidScreen.snapshot());
    }
}
