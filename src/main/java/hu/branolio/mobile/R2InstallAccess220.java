/*
 * Checks that a downloaded update file can really be opened and read, and gathers install
 * permissions and storage state into a JSON string for diagnostics.
 */
package hu.branolio.mobile;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/** Update-file access check and storage/install diagnostics. */
final class R2InstallAccess220 {
  private R2InstallAccess220() {}

  static void readable(File file) throws IOException {
    // Reading one byte proves the stream opens; an empty file fails like a missing or unreadable
    // one, each with UPDATE_APK_READ_ACCESS.
    if (file == null || !file.isFile() || !file.canRead()) throw new IOException("UPDATE_APK_READ_ACCESS");
    try (InputStream input = new FileInputStream(file)) {
      if (input.read() < 0) throw new IOException("UPDATE_APK_READ_ACCESS");
    }
  }

  static String snapshot(Context context) {
    try {
      return new JSONObject()
        .put("sdk", Build.VERSION.SDK_INT)
        .put("sharedStorageRequired", false)
        .put("readSharedGranted", context.checkSelfPermission(
          "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)
        .put("writeSharedGranted", context.checkSelfPermission(
          "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)
        .put("canInstallOwnUpdates", context.getPackageManager().canRequestPackageInstalls())
        .put("privateStoreAvailable", context.getFilesDir().isDirectory())
        .toString();
    } catch (Exception ignored) { return "{}"; }
  }
}
