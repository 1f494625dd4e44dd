/*
 * Makes sure every blob listed in an update manifest exists under its SHA-256 name in the blob
 * directory. Entries are deduplicated by hash, existing blobs are checked by length and hash, free
 * space is checked, and missing ones are fetched in parallel into .part files that are verified,
 * synced and atomically renamed into place. Progress from all workers is summed into one throttled
 * report, and once workers start, the method waits for all of them to stop before returning or
 * throwing.
 */
package hu.branolio.mobile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Verifies content-addressed blobs and downloads the missing ones with up to six workers.
 */
final class R2BlobBatch205 {
    private static final int WORKERS = 6;

    static void ensure(File volume, File blobs,
            R2UpdateManifest manifest, R2ContentStore.Download downloader,
            R2ContentStore.Progress progress, R2ContentStore.Interrupt interrupt) throws IOException {
        Map<String, R2UpdateManifest.Entry> unique = new LinkedHashMap<>();
        for (R2UpdateManifest.Entry entry : manifest.files) {
            // Several manifest entries may share a hash and are kept once, but they must agree on
            // size.
            R2UpdateManifest.Entry previous = unique.put(entry.sha256, entry);
            if (previous != null && previous.size != entry.size)
                throw new IOException("UPDATE_BLOB_IDENTITY");
        }
        List<R2UpdateManifest.Entry> missing = new ArrayList<>();
        long totalBytes = 0, missingBytes = 0, verified = 0;
        for (R2UpdateManifest.Entry entry : unique.values()) totalBytes += entry.size;
        progress.update(0, totalBytes, "verify");
        for (R2UpdateManifest.Entry entry : unique.values()) {
            interrupt.check("scan-blob");
            File blob = new File(blobs, entry.sha256);
            // A blob counts as present only when it is a file of the listed length whose hash
            // matches; the length test runs first so wrongly sized files are never hashed.
            if (!blob.isFile() || blob.length() != entry.size || !R2ContentStore.fileHash(blob).equals(entry.sha256)) {
                missing.add(entry);
                missingBytes += entry.size;
            }
            verified += entry.size;
            progress.update(verified, totalBytes, "verify");
        }

        // Reserve room for the missing blobs plus a 64 MiB margin.
        if (volume.getUsableSpace() < manifest.total + missingBytes + 64L * 1024 * 1024)
            throw new IOException("UPDATE_DISK_SPACE");
        if (missing.isEmpty()) return;

        final Map<String, Long> downloaded = new HashMap<>();
        // Seeds each blob's progress with the bytes of any leftover .part file, capped at the blob
        // size, so resumed data counts as done.
        for (R2UpdateManifest.Entry entry : missing) {
            File part = new File(blobs, entry.sha256 + ".part");
            downloaded.put(entry.sha256, part.isFile()
                    ? Math.min(entry.size, part.length()) : 0L);
        }
        final long transferTotal = missingBytes;
        // Shared by all workers; synchronized so the map and timing fields change under one lock.
        final class Aggregate {
            long notified = -1, lastNotice;
            synchronized void update(String sha, long bytes, long limit) {
                if (sha != null) {
                    // Each count is clamped to 0..limit and never decreases: with limit 100, a
                    // report of 150 records 100, and a report of 60 after 80 keeps 80.
                    downloaded.put(sha, Math.max(downloaded.get(sha),
                            Math.max(0L, Math.min(limit, bytes))));
                }
                long total = 0;
                for (long value : downloaded.values()) total += value;
                long now = System.nanoTime();
                // Reports on the first call, on reaching the full total, or once at least 50 ms
                // have passed since the last report.
                if (notified < 0 || total == transferTotal || now - lastNotice >= 50_000_000L) {
                    progress.update(total, transferTotal, "download");
                    notified = total;
                    lastNotice = now;
                }
            }
        }
        final Aggregate aggregate = new Aggregate();
        aggregate.update(null, 0, 0);
        // Fixed maximum of six workers.
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(WORKERS, missing.size()),
                task -> { Thread worker = new Thread(task, "R2-Verified-Blob");
                    worker.setDaemon(true); return worker; });
        CompletionService<Void> completion = new ExecutorCompletionService<>(executor);
        List<Future<Void>> queued = new ArrayList<>();
        try {
            for (R2UpdateManifest.Entry entry : missing) queued.add(completion.submit(() -> {
                interrupt.check("before-download");
                if (Thread.currentThread().isInterrupted())
                    throw new IOException("UPDATE_CANCELLED");
                File part = new File(blobs, entry.sha256 + ".part");
                downloader.fetch(entry.sha256, entry.size, part,
                        (bytes, length, mode) -> aggregate.update(entry.sha256, bytes, entry.size));
                interrupt.check("after-download");
                if (Thread.currentThread().isInterrupted())
                    throw new IOException("UPDATE_CANCELLED");
                // A bad result is deleted so the next attempt does not resume from it.
                if (!part.isFile() || part.length() != entry.size
                        || !R2ContentStore.fileHash(part).equals(entry.sha256)) {
                    Files.deleteIfExists(part.toPath());
                    throw new IOException("UPDATE_CONTENT_HASH");
                }
                // Opening in append mode writes nothing; it only supplies a descriptor to flush
                // the file to storage before the rename.
                try (FileOutputStream output = new FileOutputStream(part, true)) {
                    output.getFD().sync();
                }
                // The final name is only produced by this atomic rename of a verified file,
                // replacing any bad copy found by the scan.
                Files.move(part.toPath(), new File(blobs, entry.sha256).toPath(),
                        StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                aggregate.update(entry.sha256, entry.size, entry.size);
                return null;
            }));
            // take returns tasks in finishing order, and get rethrows the first failure, leaving
            // the remaining tasks to the cleanup below.
            for (int i = 0; i < queued.size(); i++) completion.take().get();
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IOException("UPDATE_CANCELLED", error);
        } catch (ExecutionException error) {
            Throwable cause = error.getCause();
            throw cause instanceof IOException ? (IOException) cause
                    : new IOException("UPDATE_DOWNLOAD", cause);
        } finally {
            // Cancels and interrupts every worker, then waits until all have stopped, so none
            // keeps writing .part files after this method exits.
            for (Future<Void> future : queued) future.cancel(true);
            executor.shutdownNow();
            // Clears the caller's interrupt flag so awaitTermination can block; the flag is
            // restored at the end if it was set before or arrived while waiting.
            boolean wasInterrupted = Thread.interrupted();
            try {
                while (!executor.awaitTermination(1, TimeUnit.SECONDS)) { }
            } catch (InterruptedException interrupted) {
                wasInterrupted = true;
                while (!executor.isTerminated()) {
                    try { executor.awaitTermination(1, TimeUnit.SECONDS); }
                    catch (InterruptedException retry) { wasInterrupted = true; }
                }
            } finally {
                if (wasInterrupted) Thread.currentThread().interrupt();
            }
        }
    }
}
