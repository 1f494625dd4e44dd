/*
 * Puts an activity's window into immersive full-screen mode and keeps a JSON snapshot of the
 * insets and on-screen keyboard state, read through snapshot. apply runs on the UI thread: it
 * stops the keyboard from resizing the window, allows short-edge cutouts, hides the system bars,
 * and registers layout listeners once per decor view. readInsets takes the largest bar, cutout and
 * gesture inset for each edge and infers the keyboard height from IME insets and from the visible
 * display frame. The snapshot is a volatile string replaced whole, so readers on other threads see
 * either the old or the new value.
 */
package hu.branolio.mobile;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

/** Immersive window setup and a JSON snapshot of the screen insets and keyboard state. */
public final class R2AndroidScreen {
  private R2AndroidScreen() {}

  /**
   * Value before the first reading: ready is false, and width and height are missing until
   * readInsets runs.
   */
  private static volatile String insets =
      "{\"left\":0,\"top\":0,\"right\":0,\"bottom\":0,\"ready\":false,"
          + "\"imeVisible\":false,\"imeBottom\":0}";
  /**
   * A weak reference so the static field does not keep a finished activity's decor view alive; it
   * is only touched on the UI thread.
   */
  private static WeakReference<View> bound =
      new WeakReference<View>(null);

  public static String snapshot() {
    return insets;
  }

  public static void apply(final Activity activity) {
    if (activity == null) return;
    activity.runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            try {
              Window window = activity.getWindow();
              final View decor = window.getDecorView();
              keyboardMode(window);
              if (Build.VERSION.SDK_INT >= 28) Api28.cutout(window);
              if (Build.VERSION.SDK_INT >= 30) {
                Api30.immersive(window);
              } else {
                // Legacy immersive flags below API 30.
                decor.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
              }
              // Calling apply again for the same decor view adds no second pair of listeners; a
              // new decor view gets its own pair.
              if (bound.get() != decor) {
                bound = new WeakReference<>(decor);
                decor.addOnLayoutChangeListener(
                    new View.OnLayoutChangeListener() {
                      @Override
                      public void onLayoutChange(
                          View view,
                          int left,
                          int top,
                          int right,
                          int bottom,
                          int oldLeft,
                          int oldTop,
                          int oldRight,
                          int oldBottom) {
                        // The keyboard mode is reasserted on every layout, so it holds even if the
                        // window's attributes change later.
                        keyboardMode(window);
                        readInsets(view);
                      }
                    });
                // Catches IME transitions that change the viewport without a decor layout pass.
                decor.getViewTreeObserver()
                    .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                          @Override
                          public void onGlobalLayout() {
                            keyboardMode(window);
                            readInsets(decor);
                          }
                        });
              }
              // Reads once right away instead of waiting for the first layout pass.
              readInsets(decor);
            } catch (RuntimeException ex) {
              // On failure only the exception class is logged and the previous snapshot stays in
              // place.
              Log.w("R2Screen", "Immersive layout unavailable: " + ex.getClass().getSimpleName());
            }
          }
        });
  }

  private static void keyboardMode(Window window) {
    WindowManager.LayoutParams attrs = window.getAttributes();
    // Force SOFT_INPUT_ADJUST_NOTHING while keeping the state bits.
    int desired = (attrs.softInputMode & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
    // The window is updated only when the mode actually differs, avoiding redundant attribute
    // changes on each layout.
    if (desired != attrs.softInputMode) window.setSoftInputMode(desired);
  }

  /** Re-applies the keyboard mode and refreshes the inset snapshot. */
  public static void refresh(final Activity activity) {
    if (activity == null) return;
    activity.runOnUiThread(
        new Runnable() {
          @Override public void run() {
            // Unlike apply, this neither re-hides the bars nor registers listeners.
            keyboardMode(activity.getWindow());
            readInsets(activity.getWindow().getDecorView());
          }
        });
  }

  private static void readInsets(View view) {
    WindowInsets windowInsets = view.getRootWindowInsets();
    // [left, top, right, bottom]
    int[] merged = new int[4];
    int imeBottom = 0;
    boolean imeVisible = false;
    if (windowInsets != null) {
      if (Build.VERSION.SDK_INT >= 30) {
        Api30.merge(windowInsets, merged);
        imeBottom = Api30.ime(windowInsets);
        imeVisible = Api30.imeVisible(windowInsets);
      } else {
        // Before API 30 each edge comes from R2ScreenInsetsV139.system over the current and stable
        // inset; the cutout and gesture insets below can only raise these values.
        merged[0] = R2ScreenInsetsV139.system(
            windowInsets.getSystemWindowInsetLeft(), windowInsets.getStableInsetLeft());
        merged[1] = R2ScreenInsetsV139.system(
            windowInsets.getSystemWindowInsetTop(), windowInsets.getStableInsetTop());
        merged[2] = R2ScreenInsetsV139.system(
            windowInsets.getSystemWindowInsetRight(), windowInsets.getStableInsetRight());
        merged[3] = R2ScreenInsetsV139.system(
            windowInsets.getSystemWindowInsetBottom(), windowInsets.getStableInsetBottom());
        imeBottom = R2ScreenInsetsV139.ime(
            windowInsets.getSystemWindowInsetBottom(), windowInsets.getStableInsetBottom());
        if (Build.VERSION.SDK_INT >= 28) Api28.merge(windowInsets, merged);
        if (Build.VERSION.SDK_INT >= 29) Api29.merge(windowInsets, merged);
      }
    }
    // IME presence is also derived from the visible display frame.
    Rect frame = new Rect();
    view.getWindowVisibleDisplayFrame(frame);
    int[] location = new int[2];
    view.getLocationOnScreen(location);
    // Height of the view below the visible frame; for example a view 2400 px high at screen top 0
    // with frame bottom 1500 gives 900.
    int frameImeBottom = Math.max(0, view.getHeight() - Math.max(0, frame.bottom - location[1]));
    // 64dp in pixels. For example, density 2.75 gives 176.
    int threshold = Math.round(view.getResources().getDisplayMetrics().density * 64f);
    int bottomInset = merged[3];
    // With density 2.75 the threshold is 176; a bottom inset of 132 then requires more than 308,
    // so 900 is taken as the keyboard height.
    if (frameImeBottom > Math.max(threshold, bottomInset + threshold)) {
      // Counted as IME only when the hidden part exceeds the bottom inset by at least 64dp.
      imeBottom = Math.max(imeBottom, frameImeBottom);
    }
    // The keyboard counts as visible if the platform reports it or the inferred height exceeds
    // 64dp.
    boolean visibleIme =
        imeVisible || imeBottom > threshold;
    // Edges are clamped to zero, and imeBottom is reported as 0 whenever the keyboard is not
    // visible.
    String json =
        "{\"left\":"
            + Math.max(0, merged[0])
            + ",\"top\":"
            + Math.max(0, merged[1])
            + ",\"right\":"
            + Math.max(0, merged[2])
            + ",\"bottom\":"
            + Math.max(0, merged[3])
            + ",\"ready\":"
            + (windowInsets != null)
            + ",\"imeVisible\":"
            + visibleIme
            + ",\"imeBottom\":"
            + (visibleIme ? imeBottom : 0)
            + ",\"width\":"
            + view.getWidth()
            + ",\"height\":"
            + view.getHeight()
            + "}";
    // The volatile field is written only when the text changes.
    if (!json.equals(insets)) insets = json;
  }

  /**
   * Combines inset sources by taking the largest value per edge, so the result clears every bar,
   * cutout and gesture area.
   */
  private static void merge(int[] target, int left, int top, int right, int bottom) {
    target[0] = Math.max(target[0], left);
    target[1] = Math.max(target[1], top);
    target[2] = Math.max(target[2], right);
    target[3] = Math.max(target[3], bottom);
  }

  @TargetApi(30)
  private static final class Api30 {
    static void immersive(Window window) {
      // Content is drawn behind the system bars, so the consumer of the snapshot must apply the
      // insets itself.
      window.setDecorFitsSystemWindows(false);
      final WindowInsetsController controller = window.getInsetsController();
      if (controller == null) return;
      // A swipe shows the hidden bars temporarily rather than exiting immersive mode.
      controller.setSystemBarsBehavior(
          WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      controller.hide(WindowInsets.Type.systemBars());
    }

    static void merge(WindowInsets windowInsets, int[] target) {
      // Mandatory gesture areas are included so controls stay clear of system swipe zones.
      Insets insets =
          windowInsets.getInsets(
              WindowInsets.Type.systemBars()
                  | WindowInsets.Type.displayCutout()
                  | WindowInsets.Type.mandatorySystemGestures());
      R2AndroidScreen.merge(target, insets.left, insets.top, insets.right, insets.bottom);
    }

    static int ime(WindowInsets windowInsets) {
      return windowInsets.getInsets(WindowInsets.Type.ime()).bottom;
    }

    static boolean imeVisible(WindowInsets windowInsets) {
      return windowInsets.isVisible(WindowInsets.Type.ime());
    }
  }

  @TargetApi(29)
  private static final class Api29 {
    static void merge(WindowInsets windowInsets, int[] target) {
      Insets insets = windowInsets.getMandatorySystemGestureInsets();
      R2AndroidScreen.merge(target, insets.left, insets.top, insets.right, insets.bottom);
    }
  }

  @TargetApi(28)
  private static final class Api28 {
    static void cutout(Window window) {
      WindowManager.LayoutParams attrs = window.getAttributes();
      // Allow drawing into the cutout area on the short edges.
      attrs.layoutInDisplayCutoutMode =
          WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      // The edited attributes take effect only once they are set back on the window.
      window.setAttributes(attrs);
    }

    static void merge(WindowInsets windowInsets, int[] target) {
      DisplayCutout cutout = windowInsets.getDisplayCutout();
      if (cutout != null) {
        R2AndroidScreen.merge(
            target,
            cutout.getSafeInsetLeft(),
            cutout.getSafeInsetTop(),
            cutout.getSafeInsetRight(),
            cutout.getSafeInsetBottom());
      }
    }
  }
}
