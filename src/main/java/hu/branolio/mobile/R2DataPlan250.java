/*
 * Compares manifests by their file lists alone. stamp hashes a path-sorted listing of each file's
 * path, size and SHA-256 into a hex string. different decides whether the desired manifest's files
 * differ from an old one, taking shortcuts through the manifest digests and file counts first.
 */
package hu.branolio.mobile;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Content identity of a manifest's file set, independent of the manifest's other fields.
 */
final class R2DataPlan250 {
    private R2DataPlan250() { }

    /** Order-independent 32-byte digest of relative path, size and SHA-256 for every file. */
    static String stamp(R2UpdateManifest manifest) {
        // A missing SHA-256 algorithm is treated as impossible and surfaces as an AssertionError,
        // not a checked exception.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Sorting by path makes the result independent of entry order; a repeated path keeps
            // only its last entry.
            Map<String, String> canonical = new TreeMap<>();
            for (R2UpdateManifest.Entry entry : manifest.files) {
                canonical.put(entry.path, entry.size + "\t" + entry.sha256);
            }
            for (Map.Entry<String, String> line : canonical.entrySet()) {
                // Each entry contributes one UTF-8 line holding path, size and hash, separated by
                // tabs.
                digest.update((line.getKey() + "\t" + line.getValue() + "\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder text = new StringBuilder(64);
            // The digest bytes become lowercase hex characters, high nibble first, 64 in all.
            for (byte part : digest.digest()) {
                text.append(Character.forDigit((part & 0xFF) >>> 4, 16));
                text.append(Character.forDigit(part & 0x0F, 16));
            }
            return text.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new AssertionError(error);
        }
    }

    /** Whether the desired file set differs from the old one. */
    static boolean different(R2UpdateManifest old, R2UpdateManifest desired) {
        if (old == null) {
            // With no old manifest, only a non-empty desired list counts as a change.
            return !desired.files.isEmpty();
        }
        // Equal manifest digests are taken to mean equal file sets.
        if (old.digest.equals(desired.digest)) {
            return false;
        }
        if (old.files.size() != desired.files.size()) {
            return true;
        }
        // The counts already match here, so the loop only needs to look up each desired path in
        // the old list.
        Map<String, R2UpdateManifest.Entry> oldEntries = new HashMap<>();
        for (R2UpdateManifest.Entry entry : old.files) {
            oldEntries.put(entry.path, entry);
        }
        for (R2UpdateManifest.Entry entry : desired.files) {
            R2UpdateManifest.Entry previous = oldEntries.get(entry.path);
            if (previous == null || entry.size != previous.size || !entry.sha256.equals(previous.sha256)) {
                return true;
            }
        }
        return false;
    }
}
