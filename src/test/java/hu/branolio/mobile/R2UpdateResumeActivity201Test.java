/*
 * Runs a failed update begin, then opens R2UpdateResumeActivity201 from R2Progress220.request.
 * Checks the error texts in English and Hungarian, the artwork, and the confirmation dialog shown
 * when back is pressed.
 */
package hu.branolio.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class R2UpdateResumeActivity201Test {
    private static String state() throws Exception { return new JSONObject(R2MobileUpdate.snapshot()).getString("state"); }
    /**
     * Joins the six visible texts so one assertion covers the whole screen, language button
     * included.
     */
    private static String texts(R2Progress220.Surface s) {
        return String.join("|", s.title.getText(), s.subtitle.getText(), s.detail.getText(), s.hint.getText(), s.action.getText(), s.language.getText());
    }

    @Test public void progressScreenShowsTheFailedBeginSwitchesLanguageAndPausesOnBack() throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        R2MobileUpdate.begin(host);
        // Polls every 25 ms for up to 60 s while the run is still checking.
        for (int i = 0; i < 2400 && state().equals("checking"); i++) Thread.sleep(25);
        assertEquals("error", state());
        R2Progress220.request(host);
        // request starts the screen from the host; its intent is taken from the shadow and used to
        // build the activity under test.
        ActivityController<R2UpdateResumeActivity201> c =
            Robolectric.buildActivity(R2UpdateResumeActivity201.class, shadowOf(host).getNextStartedActivity()).setup();
        R2Progress220.Surface s = c.get().getWindow().getDecorView().findViewWithTag("R2_PROGRESS220_SURFACE");
        // The language button names the other language, so in English it reads "Magyar".
        assertEquals("Update paused|GAME DATA UPDATE|Your existing data is kept|Your existing data is kept. Check your connection"
            + " and retry.|Resume / try again|Magyar", texts(s));
        assertEquals(View.VISIBLE, s.action.getVisibility());
        // After the click the same views hold the Hungarian texts and the button reads "English".
        s.language.performClick();
        assertEquals("A frissítés szünetel|JÁTÉKADATOK FRISSÍTÉSE|A meglévő adatok megmaradtak|A meglévő adatok megmaradtak."
            + " Ellenőrizd az internetet és próbáld újra.|Folytatás / újrapróbálás|English", texts(s));
        assertNotNull(R2Progress220.Surface.artwork);
        // Back does not leave at once but asks whether to pause, noting that downloaded data is
        // kept.
        c.get().onBackPressed();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("Pause downloading? Downloaded data is kept."));
        c.destroy();
    }
}
