/*
 * Checks that R2Edges249.snapshot gives "{}" while the activity has no content. Afterwards it
 * reports the size of the largest shown SurfaceView, with all edge values zero here.
 */
package hu.branolio.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class R2Edges249Test {
    @Test public void reportsTheLargestShownSurface() {
        Activity a = Robolectric.setupActivity(Activity.class);
        assertEquals("{}", R2Edges249.snapshot(a));
        FrameLayout f = new FrameLayout(a);
        // This adds surfaces of 100×50, 200×100 and 300×150.
        for (int s : new int[] {100, 200, 300}) f.addView(new SurfaceView(a), new FrameLayout.LayoutParams(s, s / 2));
        // Hiding the 300-wide surface makes the 200×100 one the largest shown.
        f.getChildAt(2).setVisibility(View.INVISIBLE);
        a.setContentView(f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"ready\":true,\"width\":200,\"height\":100,\"left\":0,\"top\":0,\"right\":0,\"bottom\":0}", R2Edges249.snapshot(a));
    }
}
