/*
 * Keeps signed content updates on disk as complete generations and switches between them through
 * one pointer file replaced atomically. install verifies a signed manifest and rejects rollbacks
 * and app-version mismatches. It then gathers blobs named by SHA-256, links or copies them into
 * generations/<digest>/assets, writes the manifest, and only then replaces the active pointer.
 * active re-reads that pointer and checks every file. Generations and blobs unused by the new or
 * previous manifest are pruned last.
 */
package hu.branolio.mobile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** All-or-generation update store. Active state changes only after a complete generation is ready. */
public final class R2ContentStore {
    public interface Progress { void update(long done, long total, String stage); }
    /**
     * Called at named stages so a caller can abort between steps by throwing IOException; the
     * two-argument constructor installs a hook that does nothing.
     */
    public interface Interrupt { void check(String stage) throws IOException; }
    public interface Download { void fetch(String path, long expected, File output, Progress progress) throws IOException; }

    private final File root, generations, blobs;
    private final byte[] publicKey;
    private final Interrupt interrupt;

    public R2ContentStore(File directory, byte[] publicKey) throws IOException {
        this(directory, publicKey, stage -> { });
    }

    public R2ContentStore(File directory, byte[] publicKey, Interrupt interrupt) throws IOException {
        // The canonical root makes later path comparisons work on resolved paths.
        root = directory.getCanonicalFile();
        // The key is cloned so later changes to the caller's array cannot alter verification.
        this.publicKey = publicKey.clone();
        this.interrupt = interrupt;
        generations = new File(root, "generations");
        blobs = new File(root, "blobs");
        directory(generations);
        directory(blobs);
    }

    private static void directory(File value) throws IOException {
        if (!value.isDirectory() && !value.mkdirs()) throw new IOException("UPDATE_DIRECTORY");
    }

    public static byte[] bounded(File value, int maximum) throws IOException {
        // Missing, empty or oversized files are rejected before any read.
        if (!value.isFile() || value.length() < 1 || value.length() > maximum) throw new IOException("UPDATE_FILE_SIZE");
        try (InputStream in = new FileInputStream(value); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // The size is checked again while reading, in case the file grew after the length
                // check.
                if (out.size() + read > maximum) throw new IOException("UPDATE_FILE_SIZE");
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    public static String fileHash(File value) throws IOException {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            try (InputStream in = new FileInputStream(value)) {
                for (int read; (read = in.read(buffer)) != -1; ) sha.update(buffer, 0, read);
            }
            StringBuilder result = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so the result is 64 characters and
            // matches the [a-f0-9]{64} names used for pointers, generations and blobs.
            for (byte part : sha.digest()) result.append(String.format(Locale.ROOT, "%02x", part & 0xff));
            return result.toString();
        } catch (NoSuchAlgorithmException missing) {
            throw new IOException("UPDATE_SHA256");
        }
    }

    private static boolean valid(File value, long size, String hash) throws IOException {
        return value.isFile() && value.length() == size && fileHash(value).equals(hash);
    }

    private static void syncWrite(File value, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(value)) { out.write(bytes); out.getFD().sync(); }
    }

    private void atomic(File target, byte[] bytes) throws IOException {
        // The temporary file sits in root beside the pointer, so the move stays inside one
        // directory and can be atomic.
        File temporary = new File(root, "active.pending");
        syncWrite(temporary, bytes);
        // An abort here leaves the old pointer intact, with only a stray temporary file behind.
        interrupt.check("before-pointer");
        Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    public R2UpdateManifest active(long now) throws IOException {
        return activeMetadata(now, true);
    }

    /** Reads an immutable active revision only after the pointer, signature and manifest identity agree. */
    private R2UpdateManifest activeMetadata(long now, boolean files) throws IOException {
        File pointer = new File(root, "active");
        // No pointer file means no update has been activated yet, and callers receive null.
        if (!pointer.exists()) return null;
        // The 80-byte cap holds the 64-character digest; any other content then fails the pattern
        // check.
        String digest = new String(bounded(pointer, 80), StandardCharsets.US_ASCII);
        if (!digest.matches("[a-f0-9]{64}")) throw new IOException("UPDATE_ACTIVE_POINTER");
        File directory = new File(generations, digest);
        R2UpdateManifest active = R2UpdateManifest.verify(
                bounded(new File(directory, "manifest.r2"), 12 * 1024 * 1024), publicKey, now, true);
        // Rejects a pointer that names a directory holding a different manifest.
        if (!active.digest.equals(digest)) throw new IOException("UPDATE_ACTIVE_IDENTITY");
        // The per-file hash pass runs only when files is true; install and checkRevision pass
        // false because they need just the revision and digest.
        if (files) for (R2UpdateManifest.Entry entry : active.files) {
            if (!valid(asset(directory, entry.path), entry.size, entry.sha256))
                throw new IOException("UPDATE_ACTIVE_CORRUPT");
        }
        return active;
    }

    public File activeAssets(R2UpdateManifest active) {
        if (active == null) return null;
        // Builds the path only, without checking that the directory exists.
        return new File(new File(generations, active.digest), "assets");
    }

    private void prune(R2UpdateManifest active, R2UpdateManifest previous) throws IOException {
        Set<String> keepGenerations = new HashSet<>();
        keepGenerations.add(active.digest);
        if (previous != null) keepGenerations.add(previous.digest);
        // Only directories named like a digest are deleted, so other entries under generations are
        // left alone.
        File[] entries = generations.listFiles();
        if (entries != null) for (File entry : entries)
            if (entry.getName().matches("[a-f0-9]{64}") && !keepGenerations.contains(entry.getName()))
                Files.walkFileTree(entry.toPath(), new SimpleFileVisitor<java.nio.file.Path>() {
                    @Override public FileVisitResult visitFile(java.nio.file.Path file, BasicFileAttributes ignored) throws IOException {
                        Files.delete(file); return FileVisitResult.CONTINUE;
                    }
                    @Override public FileVisitResult postVisitDirectory(java.nio.file.Path dir, IOException error) throws IOException {
                        if (error != null) throw error; Files.delete(dir); return FileVisitResult.CONTINUE;
                    }
                });
        Set<String> keepBlobs = new HashSet<>();
        // Blobs referenced by either kept file list survive, so both retained generations still
        // have their blob sources.
        for (R2UpdateManifest.Entry entry : active.files) keepBlobs.add(entry.sha256);
        if (previous != null) for (R2UpdateManifest.Entry entry : previous.files) keepBlobs.add(entry.sha256);
        File[] stored = blobs.listFiles();
        if (stored != null) for (File blob : stored)
            if (blob.getName().matches("[a-f0-9]{64}") && !keepBlobs.contains(blob.getName()))
                Files.deleteIfExists(blob.toPath());
    }

    private static File asset(File generation, String relativePath) throws IOException {
        // After the name check, canonicalising resolves ".." and symbolic links, and the
        // component-wise startsWith rejects anything that lands outside the assets directory.
        R2UpdateManifest.safePath(relativePath);
        File root = new File(generation, "assets").getCanonicalFile();
        File result = new File(root, relativePath).getCanonicalFile();
        if (!result.toPath().startsWith(root.toPath())) throw new IOException("UPDATE_PATH_ESCAPE");
        return result;
    }

    private static void assertRevision(R2UpdateManifest proposed, R2UpdateManifest active) throws IOException {
        // Example: with active revision 5 and digest A, revision 4 is refused, revision 5 passes
        // only with digest A, and revision 6 passes with any digest; with no active generation,
        // everything passes.
        if (active != null && (proposed.revision < active.revision
                || (proposed.revision == active.revision && !proposed.digest.equals(active.digest))))
            throw new IOException("UPDATE_ROLLBACK");
    }

    /** Rejects a verified downgrade without touching the active pointer or blob store. */
    synchronized void checkRevision(R2UpdateManifest proposed, long now) throws IOException {
        // It is synchronized like install, so the pointer is never read midway through a switch.
        assertRevision(proposed, activeMetadata(now, false));
    }

    public synchronized R2UpdateManifest install(byte[] signed, long now, int appVersion,
            Download download, Progress progress) throws IOException {
        R2UpdateManifest proposed = R2UpdateManifest.verify(signed, publicKey, now, false);
        R2UpdateManifest active = activeMetadata(now, false);
        assertRevision(proposed, active);
        // Both bounds are inclusive, so appVersion must lie within minApp..maxApp.
        if (appVersion < proposed.minApp) throw new IOException("UPDATE_APK_REQUIRED");
        if (appVersion > proposed.maxApp) throw new IOException("UPDATE_APP_TOO_NEW");
        // Reinstalling the current digest only re-verifies its files and, if they are intact,
        // returns without touching the pointer.
        if (active != null && active.digest.equals(proposed.digest)) {
            progress.update(0, active.total, "verify");
            long total = 0;
            boolean intact = true;
            for (R2UpdateManifest.Entry entry : active.files) {
                interrupt.check("verify-active");
                if (!valid(asset(new File(generations, active.digest), entry.path), entry.size, entry.sha256)) {
                    intact = false;
                    break;
                }
                total += entry.size;
                progress.update(total, active.total, "verify");
            }
            // A damaged active generation is rebuilt below.
            if (intact) {
                progress.update(proposed.total, proposed.total, "ready");
                return active;
            }
        }
        // When the active generation was found damaged, next is that same directory, and files
        // that still verify are kept.
        File next = new File(generations, proposed.digest);
        directory(new File(next, "assets"));
        // R2BlobBatch205.ensure runs before the loop, which then reads each file's content from
        // blobs/<sha256>.
        R2BlobBatch205.ensure(root, blobs, proposed, download, progress, interrupt);
        long copied = 0;
        for (R2UpdateManifest.Entry entry : proposed.files) {
            interrupt.check("before-file");
            File cached = new File(blobs, entry.sha256);
            File target = asset(next, entry.path);
            directory(target.getParentFile());
            // Files already correct in the target generation are left alone, so rerunning an
            // interrupted install skips them.
            if (!valid(target, entry.size, entry.sha256)) {
                File pending = new File(target.getParentFile(), target.getName() + ".pending");
                Files.deleteIfExists(pending.toPath());
                try {
                    // A hard link shares the blob's data without copying; when linking fails, a
                    // copy is made and its hash is checked.
                    Files.createLink(pending.toPath(), cached.toPath());
                } catch (IOException | UnsupportedOperationException unavailable) {
                    Files.copy(cached.toPath(), pending.toPath());
                    if (!valid(pending, entry.size, entry.sha256)) {
                        Files.deleteIfExists(pending.toPath());
                        throw new IOException("UPDATE_CONTENT_HASH");
                    }
                }
                // Opening in append mode writes nothing and serves only to fsync the pending file
                // before the rename.
                try (FileOutputStream output = new FileOutputStream(pending, true)) {
                    output.getFD().sync();
                }
                // The rename replaces the target in one step, so the file holds either the old
                // content or the complete new content.
                Files.move(pending.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            }
            copied += entry.size;
            progress.update(copied, proposed.total, "applying");
        }
        // The manifest is written only after every asset is in place, and the pointer only after
        // the manifest.
        syncWrite(new File(next, "manifest.r2"), signed);
        interrupt.check("after-generation");
        atomic(new File(root, "active"), proposed.digest.getBytes(StandardCharsets.US_ASCII));
        // Pruning errors are ignored because the new pointer is already in place; a later install
        // can remove the leftovers.
        try { prune(proposed, active); } catch (IOException ignored) { } catch (SecurityException ignored) { }
        progress.update(proposed.total, proposed.total, "ready");
        return proposed;
    }
}
