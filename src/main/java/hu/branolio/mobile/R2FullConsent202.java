/*
 * Shows a bilingual full-download confirmation on the UI thread and blocks the caller until the
 * user answers, cancels or 600 seconds pass. A latch links the dialog callbacks to the waiting
 * thread, and the dialog is dismissed afterwards in every case. Must be called off the UI thread:
 * there the dialog is built at once and await blocks the thread that delivers the clicks.
 */
package hu.branolio.mobile;

import android.app.Activity;
import android.app.AlertDialog;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class R2FullConsent202 {
  private R2FullConsent202() {}

  public static boolean ask(Activity activity, long bytes) throws IOException {
    CountDownLatch latch = new CountDownLatch(1);
    AtomicBoolean accepted = new AtomicBoolean(false);
    AtomicReference<AlertDialog> reference = new AtomicReference<>();
    activity.runOnUiThread(() -> {
      try {
        AlertDialog dialog = new AlertDialog.Builder(activity)
          .setTitle("Teljes frissítés / Full update")
          .setMessage("Ehhez a telepítéshez most nem érhető el kis javítócsomag.\n"
            + "A teljes letöltés: " + String.format(Locale.ROOT, "%.1f", bytes / 1e9)
            + " GB.\nLetöltöd? A játékadataid megmaradnak.\n\n"
            + "No matching small patch is available. Download the full APK?")
          .setPositiveButton("Letöltés / Download", (d, w) -> {
            accepted.set(true);
            latch.countDown();
          })
          .setNegativeButton("Mégse / Cancel", (d, w) -> latch.countDown())
          .setOnCancelListener(d -> latch.countDown()).create();
        reference.set(dialog); dialog.show();
      } catch (RuntimeException ignored) { latch.countDown(); }
    });
    try {
      // A timeout counts as a refusal.
      if (!latch.await(600L, TimeUnit.SECONDS)) return false;
      return accepted.get();
    } catch (InterruptedException ignored) {
      // The interrupt flag is restored before reporting cancellation.
      Thread.currentThread().interrupt(); throw new IOException("UPDATE_CANCELLED");
    } finally {
      activity.runOnUiThread(() -> {
        AlertDialog dialog = reference.get();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
      });
    }
  }
}
