/*
 * Checks R2UpdateManifest.verify on signed manifests from Signed: parsed fields and totals, the
 * expiry rule for new downloads only, and the error code for each kind of forged or malformed
 * input. Also checks safePath, which keeps paths relative and free of dot segments.
 */
package hu.branolio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class R2UpdateManifestTest {
    private static final long NOW = 1_800_000_000L;
    private static final byte[] A = "alpha".getBytes(StandardCharsets.UTF_8);

    /**
     * Passes only when verify throws with exactly this code as its message.
     */
    private static void refused(String code, byte[] raw, byte[] key, long now, boolean stored) {
        try { R2UpdateManifest.verify(raw, key, now, stored); fail(code); }
        catch (Exception e) { assertEquals(code, e.getMessage()); }
    }

    @Test public void parsesSignedManifestWithOfferAndFiles() throws Exception {
        // The apk line carries version 8, size 1234 and a hash, and the two file lines carry 5 and
        // 10 bytes.
        byte[] raw = Signed.manifest(7, NOW, 3, 9, "apk\t8\t1234\t" + Signed.sha(A), Signed.file("locale/quest.json", A),
            Signed.file("items/catalog.tsv", new byte[10]));
        R2UpdateManifest m = R2UpdateManifest.verify(raw, Signed.key(), NOW, false);
        // The digest is the SHA of the whole raw manifest.
        assertEquals(Signed.sha(raw), m.digest);
        assertEquals(7, m.revision);
        assertEquals(3, m.minApp);
        assertEquals(9, m.maxApp);
        assertEquals(8, m.apk.version);
        assertEquals(1234, m.apk.size);
        assertEquals(2, m.files.size());
        assertEquals("items/catalog.tsv", m.files.get(1).path);
        // The total counts only the file lines, 5+10 = 15; the apk size is not added.
        assertEquals(A.length + 10, m.total);
        assertEquals(new String(raw, StandardCharsets.US_ASCII), new String(m.envelope(), StandardCharsets.US_ASCII));
        // A manifest with no apk line parses with a null apk.
        assertNull(R2UpdateManifest.verify(Signed.manifest(1, NOW, 1, 1), Signed.key(), NOW, false).apk);
    }

    @Test public void expiryBindsOnlyNewDownloads() throws Exception {
        byte[] raw = Signed.manifest(1, NOW, 1, 2, Signed.file("a.txt", A));
        // Two days after creation the manifest has expired for new downloads. Yet with the last
        // argument true, meaning already stored, it still verifies.
        long later = NOW + 2 * 86400;
        refused("UPDATE_MANIFEST_DATE", raw, Signed.key(), later, false);
        assertEquals(1, R2UpdateManifest.verify(raw, Signed.key(), later, true).files.size());
        // Creation times more than 600 s in the future are refused.
        refused("UPDATE_MANIFEST_DATE", raw, Signed.key(), NOW - 601, false);
    }

    @Test public void rejectsForgedOrMalformedManifests() throws Exception {
        byte[] raw = Signed.manifest(1, NOW, 1, 2, Signed.file("a.txt", A));
        byte[] forged = raw.clone();
        // Changing one byte inside the signed body breaks the signature.
        forged[20] = (byte) (forged[20] == 'A' ? 'B' : 'A');
        refused("UPDATE_MANIFEST_SIGNATURE", forged, Signed.key(), NOW, false);
        // Swapping the leading 11-character marker for another is refused before the signature is
        // checked.
        refused("UPDATE_MANIFEST_ENVELOPE", ("R2APKDELTA1" + new String(raw, StandardCharsets.US_ASCII).substring(11))
            .getBytes(StandardCharsets.US_ASCII), Signed.key(), NOW, false);
        // A correctly signed body for another channel is refused as a wrong target.
        refused("UPDATE_MANIFEST_TARGET", Signed.envelope("R2MANIFEST1", "R2-UPDATE-MANIFEST-1\nchannel\tother\n"
            + "package\thu.branolio.mobile.newpiratesbeta\nrevision\t1\ncreated\t1\nexpires\t2\napp\t1\t2\n"),
            Signed.key(), NOW, false);
        // A lowest app version of 5 above a highest of 4 is refused.
        refused("UPDATE_MANIFEST_RANGE", Signed.manifest(1, NOW, 5, 4), Signed.key(), NOW, false);
        refused("UPDATE_MANIFEST_DUPLICATE", Signed.manifest(1, NOW, 1, 2, Signed.file("a.txt", A),
            Signed.file("a.txt", new byte[3])), Signed.key(), NOW, false);
        refused("UPDATE_MANIFEST_PATH", Signed.manifest(1, NOW, 1, 2, Signed.file("locale/../../x", A)),
            Signed.key(), NOW, false);
        // "ABC" is not a valid hash.
        refused("UPDATE_MANIFEST_HASH", Signed.manifest(1, NOW, 1, 2, "file\ta.txt\t5\tABC"), Signed.key(), NOW, false);
    }

    @Test public void safePathKeepsPathsInsideAssets() throws Exception {
        assertEquals("items/info-v110.json", R2UpdateManifest.safePath("items/info-v110.json"));
        // Refused: absolute paths, dot segments, empty segments, backslashes and the empty string.
        for (String bad : new String[]{"/etc/passwd", "a/../b", "..", "a//b", "a\\b", "", "a/./b"}) {
            try { R2UpdateManifest.safePath(bad); fail(bad); }
            catch (java.io.IOException e) { assertEquals("UPDATE_MANIFEST_PATH", e.getMessage()); }
        }
    }
}
