/*
 * Rebuilds a target APK from the installed APK and a bsdiff patch. apply first runs expect on the
 * base and on the patch, then streams the patched bytes through a counting filter into a .rebuild
 * file beside out. That file is checked with expect as well, then moved onto out. progress and
 * cancel are called during hashing and writing, and each check failure surfaces as an IOException
 * carrying an UPDATE_DELTA_ code.
 */
package hu.branolio.mobile;

import io.sigpipe.jbsdiff.InvalidHeaderException;
import io.sigpipe.jbsdiff.Patch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import org.apache.commons.compress.compressors.CompressorException;

/**
 * Rebuilds the target APK from the installed one and a bsdiff patch. Base, patch and result are
 * each checked by size and SHA-256; a failed rebuild leaves no output behind.
 */
final class R2ApkDelta202 {
    interface Check { void run() throws IOException; }
    interface VerifiedProgress230 {
        void update(long done, long total);
        /** phase is one of R2LocalProgress230's stages. */
        void verifying(String phase, long done, long total);
    }

    private R2ApkDelta202() {}

    /**
     * The cheap length test runs before hashing, so a wrong-sized file is refused without reading
     * it. The digest is built as lowercase two-digit hex, so sha must be lowercase to match.
     */
    private static void expect(File file, long bytes, String sha, String phase, VerifiedProgress230 progress,
            Check cancel, String code) throws IOException {
        if (file.length() != bytes) throw new IOException(code);
        StringBuilder hex = new StringBuilder(64);
        // Hash progress is forwarded under the given phase, and cancel may abort the read.
        for (byte part : R2HashProgress230.hash(file, (done, all) -> progress.verifying(phase, done, all), cancel))
            hex.append(String.format(Locale.ROOT, "%02x", part & 0xff));
        if (!hex.toString().equals(sha)) throw new IOException(code);
    }

    static void apply(File base, File patch, File out, long sourceBytes, String sourceHash, long targetBytes,
            String targetHash, long patchBytes, String patchHash, VerifiedProgress230 progress, Check cancel)
            throws IOException {
        expect(base, sourceBytes, sourceHash, "installed", progress, cancel, "UPDATE_DELTA_SOURCE");
        expect(patch, patchBytes, patchHash, "patch", progress, cancel, "UPDATE_DELTA_PATCH");
        // The temporary file sits in out's directory, so the final rename stays on one file
        // system, as ATOMIC_MOVE requires.
        File rebuild = new File(out.getParentFile(), out.getName() + ".rebuild");
        boolean done = false;
        try {
            // Both inputs are read whole into memory because Patch.patch takes byte arrays.
            byte[] source = Files.readAllBytes(base.toPath());
            byte[] recipe = Files.readAllBytes(patch.toPath());
            progress.update(0, targetBytes);
            try (FileOutputStream file = new FileOutputStream(rebuild)) {
                // Counts the rebuilt bytes for progress and cancellation, and stops a result that
                // grows past the target size.
                OutputStream counted = new FilterOutputStream(file) {
                    long written;
                    // Single-byte writes go through the array write, so counting, cancellation and
                    // the size limit are handled in one place.
                    @Override public void write(int value) throws IOException { write(new byte[]{(byte) value}, 0, 1); }
                    @Override public void write(byte[] data, int offset, int length) throws IOException {
                        cancel.run();
                        // The running total is checked before writing. For example, with a target
                        // of 100 and 90 bytes written, a 20-byte chunk throws and never reaches
                        // the file.
                        if ((written += length) > targetBytes) throw new IOException("UPDATE_DELTA_TARGET");
                        file.write(data, offset, length);
                        progress.update(written, targetBytes);
                    }
                };
                Patch.patch(source, recipe, counted);
                counted.flush();
                // Flushed and synced before the file is hashed and moved.
                file.getFD().sync();
            } catch (CompressorException | InvalidHeaderException | RuntimeException broken) {
                throw new IOException("UPDATE_DELTA_FORMAT", broken);
            }
            expect(rebuild, targetBytes, targetHash, "package", progress, cancel, "UPDATE_DELTA_TARGET");
            Files.move(rebuild.toPath(), out.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            done = true;
        } finally {
            // done is set only after the move, so any failure, cancellation included, deletes the
            // partial rebuild.
            if (!done) Files.deleteIfExists(rebuild.toPath());
        }
    }
}
