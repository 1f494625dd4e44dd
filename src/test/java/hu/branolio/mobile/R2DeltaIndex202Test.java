/*
 * Tests R2DeltaIndex202.verify on indexes built by Signed.deltaIndex. Each row is tab-separated:
 * "delta", a number that find matches, then source size, source hash, patch size and patch hash.
 * The first test signs an index for a real jbsdiff patch and looks up its row. It then feeds that
 * row to R2ApkDelta202.apply and compares the rebuilt target. The second test changes one input at
 * a time and expects a distinct "UPDATE_DELTA_INDEX_" suffix for each refusal.
 */
package hu.branolio.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import io.sigpipe.jbsdiff.Diff;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class R2DeltaIndex202Test {
    /**
     * A fixed time in seconds, so the date check gives the same result on every run; 86400 below
     * is one day.
     */
    private static final long NOW = 1_800_000_000L;
    /**
     * A well-formed 64-hex-digit hash that matches none of the bytes used here.
     */
    private static final String H = "ab".repeat(32);
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every check in this helper expects 9 and an APK size of 5000.
     */
    private static R2DeltaIndex202 verify(byte[] raw, long now, long revision, String targetSha) throws Exception {
        return R2DeltaIndex202.verify(raw, Signed.key(), now, revision, 9, 5000, targetSha);
    }

    private static void refused(String code, byte[] raw, long now, long revision, String targetSha) {
        try { verify(raw, now, revision, targetSha); fail(code); }
        catch (Exception e) { assertEquals("UPDATE_DELTA_INDEX_" + code, e.getMessage()); }
    }

    @Test public void verifiedIndexFindsTheRecipeThatRebuildsTheInstalledApk() throws Exception {
        Random random = new Random(3);
        byte[] source = new byte[30_000], target;
        random.nextBytes(source);
        target = source.clone();
        for (int i = 500; i < 900; i++) target[i] = 1;
        ByteArrayOutputStream recipe = new ByteArrayOutputStream();
        Diff.diff(source, target, recipe);
        byte[] patch = recipe.toByteArray();
        String t = Signed.sha(target), s = Signed.sha(source), p = Signed.sha(patch);
        byte[] raw = Signed.deltaIndex(4, NOW, 9, target.length, t, "delta\t7\t" + source.length + "\t" + H + "\t200\t" + H,
            "delta\t8\t" + source.length + "\t" + s + "\t" + patch.length + "\t" + p);
        R2DeltaIndex202 index = R2DeltaIndex202.verify(raw, Signed.key(), NOW, 4, 9, target.length, t);
        // Row 7 has the right source size but hash H, so find returns nothing for it.
        assertNull(index.find(7, source.length, s));
        R2DeltaIndex202.Entry entry = index.find(8, source.length, s);
        File base = folder.newFile("base.apk"), delta = folder.newFile("delta.r2d"), out = new File(folder.getRoot(), "update.apk");
        Files.write(base.toPath(), source);
        Files.write(delta.toPath(), patch);
        R2ApkDelta202.apply(base, delta, out, entry.sourceBytes, entry.sourceHash, target.length, t, entry.patchBytes,
            entry.patchHash, new R2ApkDelta202.VerifiedProgress230() {
                @Override public void update(long done, long total) { }
                @Override public void verifying(String phase, long done, long total) { }
            }, () -> { });
        assertArrayEquals(target, Files.readAllBytes(out.toPath()));
    }

    @Test public void rejectsForgedStaleForeignOrMalformedIndexes() throws Exception {
        String delta = "delta\t8\t4000\t" + H + "\t300\t" + H;
        byte[] raw = Signed.deltaIndex(4, NOW, 9, 5000, H, delta);
        assertEquals(1, verify(raw, NOW, 4, H).entries.size());
        byte[] forged = raw.clone();
        // The new byte always differs from the old one, because an 'A' becomes 'B' and anything
        // else becomes 'A'. A one-byte edit must break the signature.
        forged[20] = (byte) (forged[20] == 'A' ? 'B' : 'A');
        refused("SIGNATURE", forged, NOW, 4, H);
        // The index was signed for revision 4, so asking for revision 5 is refused.
        refused("REVISION", raw, NOW, 5, H);
        refused("APK", raw, NOW, 4, "cd".repeat(32));
        // Two days after its timestamp, the index counts as out of date.
        refused("DATE", raw, NOW + 2 * 86400, 4, H);
        // An index with no rows fails the schema check.
        refused("SCHEMA", Signed.deltaIndex(4, NOW, 9, 5000, H), NOW, 4, H);
        // A row number of 9, equal to the expected 9, is out of range. So is a patch size of 5000,
        // equal to the APK size.
        refused("RANGE", Signed.deltaIndex(4, NOW, 9, 5000, H, "delta\t9\t4000\t" + H + "\t300\t" + H), NOW, 4, H);
        refused("RANGE", Signed.deltaIndex(4, NOW, 9, 5000, H, "delta\t8\t4000\t" + H + "\t5000\t" + H), NOW, 4, H);
        // The same row listed twice is refused as a duplicate.
        refused("DUPLICATE", Signed.deltaIndex(4, NOW, 9, 5000, H, delta, delta), NOW, 4, H);
    }
}
