/*
 * Computes a file's SHA-256 in 256 KiB chunks while reporting progress and polling the
 * cancellation check. The length and modification time taken before reading are compared again
 * afterwards. A file that grows, shrinks or is rewritten during hashing therefore yields
 * UPDATE_SOURCE_CHANGED instead of a digest.
 */
package hu.branolio.mobile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Streams and hashes a file with cooperative cancellation. */
final class R2HashProgress230 {
  interface Progress { void update(long copied, long total) throws IOException; }
  private R2HashProgress230() {}

  static byte[] hash(File file, Progress progress, R2ApkDelta202.Check cancelled)
      throws IOException {
    MessageDigest digest;
    try { digest = MessageDigest.getInstance("SHA-256"); }
    catch (NoSuchAlgorithmException e) { throw new IOException("UPDATE_SHA256", e); }
    long expected = file.length();
    long modified = file.lastModified();
    long copied = 0, lastPublished = 0;
    progress.update(0, expected);
    // cancelled.run() is polled before reading, after each chunk and after the loop; anything it
    // throws ends the hash.
    cancelled.run();
    try (InputStream input = new BufferedInputStream(new FileInputStream(file),
        262144)) {
      byte[] buffer = new byte[262144];
      int count;
      while ((count = input.read(buffer)) != -1) {
        cancelled.run();
        digest.update(buffer, 0, count);
        copied += count;
        // Reading past the recorded length means the file grew, so hashing stops early.
        if (copied > expected) throw new IOException("UPDATE_SOURCE_CHANGED");
        long now = System.nanoTime();
        // Progress goes out at most about every 100 ms, plus when the last byte arrives and once
        // more after the final checks.
        if (copied == expected || now - lastPublished >= 100_000_000L) {
          progress.update(copied, expected);
          lastPublished = now;
        }
      }
    }
    cancelled.run();
    if (copied != expected || file.length() != expected || file.lastModified() != modified) {
      throw new IOException("UPDATE_SOURCE_CHANGED");
    }
    progress.update(copied, expected);
    return digest.digest();
  }
}
