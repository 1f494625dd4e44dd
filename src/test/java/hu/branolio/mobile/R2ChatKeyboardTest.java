/*
 * Drives the dialog editor of R2ChatKeyboard through typing, Done, Back, close and replacement. It
 * reads the editor's state and text from the JSON snapshot after draining the main looper. open
 * passes a start text, a "Chat" title, a limit of 5 and a flag, then returns the newest dialog.
 * find returns the first view whose text or content description matches.
 */
package hu.branolio.mobile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class R2ChatKeyboardTest {
    private Activity a;

    private static String state() throws Exception {
        // Draining the looper first lets posted updates reach the snapshot before it is read.
        shadowOf(getMainLooper()).idle();
        JSONObject j = new JSONObject(R2ChatKeyboard.snapshot());
        return j.getString("state") + ":" + j.getString("text");
    }
    private Dialog open(String start) {
        R2ChatKeyboard.open(a, start, "Chat", 5, true);
        shadowOf(getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }
    private static TextView find(Dialog d, String text) {
        ArrayList<View> out = new ArrayList<>();
        d.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The cast and get(0) assume at least one match that is a TextView; otherwise the test
        // fails here.
        return (TextView) out.get(0);
    }

    @Test public void editorTypesFinishesClosesAndIsReplaced() throws Exception {
        a = Robolectric.setupActivity(Activity.class);
        Dialog d = open("Hi");
        find(d, "Chat");
        find(d, "Hi").setText("abcdefgh");
        // The eight typed characters are cut to the limit of 5, so "abcdefgh" becomes "abcde".
        assertEquals("visible:abcde", state());
        find(d, "Done / Kész").performClick();
        R2ChatKeyboard.close();
        // A close after Done keeps the state "done" instead of changing it to "closed".
        assertEquals("done:abcde", state());
        find(open("x"), "Back / Vissza").performClick();
        assertEquals("closed:x", state());
        open("y");
        R2ChatKeyboard.close();
        // Closing an editor that was never confirmed gives "closed" and keeps its text.
        assertEquals("closed:y", state());
        Dialog old = open("old");
        TextView stale = find(old, "old");
        Dialog fresh = open("new");
        // Typing into the replaced dialog's field changes nothing; the state follows only the
        // newest editor, which also hides the old dialog.
        stale.setText("zz");
        assertEquals("visible:new", state());
        assertTrue(fresh.isShowing() && !old.isShowing());
    }
}
