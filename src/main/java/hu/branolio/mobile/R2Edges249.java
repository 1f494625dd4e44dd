/*
 * Measures how far system bars, display cutouts and gesture zones reach into the app's largest
 * visible SurfaceView and reports it as a small JSON string. snapshot posts the measurement to the
 * UI thread and returns the cached string in last, so a call from another thread sees the result
 * of an earlier run; "{}" means not ready. read gathers insets by API level, widens them by capped
 * gesture insets, then shifts them from the window's edges to the surface's own edges.
 */
package hu.branolio.mobile;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

public final class R2Edges249 {
  /**
   * Written only on the UI thread; volatile so callers on other threads see the newest string.
   */
  private static volatile String last = "{}";
  private R2Edges249() {}

  public static String snapshot(Activity activity) {
    if (activity == null) return "{}";
    activity.runOnUiThread(() -> {
      try { read(activity.getWindow().getDecorView()); }
      catch (RuntimeException ignored) { last = "{}"; }
    });
    return last;
  }

  /**
   * Depth-first search over shown views; the largest SurfaceView with positive size wins, ties
   * keep the earlier child, and areas use long to avoid int overflow.
   */
  private static SurfaceView surface(View view) {
    if (!view.isShown()) return null;
    if (view instanceof SurfaceView) {
      return view.getWidth() > 0 && view.getHeight() > 0 ? (SurfaceView) view : null;
    }
    if (!(view instanceof ViewGroup)) return null;
    ViewGroup group = (ViewGroup) view;
    SurfaceView best = null;
    for (int i = 0; i < group.getChildCount(); i++) {
      SurfaceView child = surface(group.getChildAt(i));
      if (child != null && (best == null || (long) child.getWidth() * child.getHeight()
          > (long) best.getWidth() * best.getHeight())) best = child;
    }
    return best;
  }

  private static void read(View decor) {
    WindowInsets insets = decor.getRootWindowInsets();
    SurfaceView surface = surface(decor);
    if (insets == null || surface == null) { last = "{}"; return; }
    int[] safe = new int[4];
    int[] gesture = new int[4];
    if (Build.VERSION.SDK_INT >= 30) New30.read(insets, safe, gesture);
    else {
      // Before API 30 each edge takes the smaller of the system-window and stable insets, never
      // below zero.
      safe[0] = Math.max(0, Math.min(insets.getSystemWindowInsetLeft(), insets.getStableInsetLeft()));
      safe[1] = Math.max(0, Math.min(insets.getSystemWindowInsetTop(), insets.getStableInsetTop()));
      safe[2] = Math.max(0, Math.min(insets.getSystemWindowInsetRight(), insets.getStableInsetRight()));
      safe[3] = Math.max(0, Math.min(insets.getSystemWindowInsetBottom(), insets.getStableInsetBottom()));
      if (Build.VERSION.SDK_INT >= 28) Cut28.read(insets, safe);
      if (Build.VERSION.SDK_INT >= 29) Gesture29.read(insets, gesture);
    }
    // About 12 dp in pixels, at least 1; density 2.75 gives 33.
    int threshold = Math.max(1, Math.round(decor.getResources().getDisplayMetrics().density * 12f));
    // Gesture insets raise the safe inset only up to the threshold, so a 48 px bottom gesture zone
    // with a 33 px threshold makes bottom at least 33.
    for (int i = 0; i < 4; i++) safe[i] = Math.max(safe[i], Math.min(threshold, gesture[i]));
    int[] parent = new int[2];
    int[] child = new int[2];
    decor.getLocationInWindow(parent);
    surface.getLocationInWindow(child);
    int dx = child[0] - parent[0];
    int dy = child[1] - parent[1];
    int width = surface.getWidth();
    int height = surface.getHeight();
    // Insets are relative to the decor, so the surface offset is subtracted: safe top 80 with the
    // surface 50 px down leaves top 30, and a surface clear of a bar gets 0.
    int left = Math.max(0, safe[0] - dx);
    int top = Math.max(0, safe[1] - dy);
    // The gap between the surface's right edge and the decor's right edge absorbs part of the
    // inset.
    int right = Math.max(0, safe[2] - (decor.getWidth() - dx - width));
    int bottom = Math.max(0, safe[3] - (decor.getHeight() - dy - height));
    // Insets that meet or cross on either axis leave no usable area, so the result is reset to
    // empty.
    if (width < 1 || height < 1 || left + right >= width || top + bottom >= height) {
      last = "{}";
      return;
    }
    last = "{\"ready\":true,\"width\":" + width + ",\"height\":" + height
      + ",\"left\":" + left + ",\"top\":" + top + ",\"right\":" + right
      + ",\"bottom\":" + bottom + "}";
  }

  private static class New30 {
    static void read(WindowInsets insets, int[] safe, int[] gesture) {
      // Bars and cutout are merged in one query, so API 30 and above needs no separate cutout
      // step.
      Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
      Insets gestures = insets.getInsets(WindowInsets.Type.mandatorySystemGestures());
      safe[0] = bars.left; safe[1] = bars.top; safe[2] = bars.right; safe[3] = bars.bottom;
      gesture[0] = gestures.left; gesture[1] = gestures.top; gesture[2] = gestures.right;
      gesture[3] = gestures.bottom;
    }
  }

  private static class Cut28 {
    static void read(WindowInsets insets, int[] safe) {
      DisplayCutout cutout = insets.getDisplayCutout();
      if (cutout == null) return;
      safe[0] = Math.max(safe[0], cutout.getSafeInsetLeft());
      safe[1] = Math.max(safe[1], cutout.getSafeInsetTop());
      safe[2] = Math.max(safe[2], cutout.getSafeInsetRight());
      safe[3] = Math.max(safe[3], cutout.getSafeInsetBottom());
    }
  }

  private static class Gesture29 {
    static void read(WindowInsets insets, int[] gesture) {
      Insets gestures = insets.getMandatorySystemGestureInsets();
      gesture[0] = gestures.left; gesture[1] = gestures.top; gesture[2] = gestures.right;
      gesture[3] = gestures.bottom;
    }
  }
}
