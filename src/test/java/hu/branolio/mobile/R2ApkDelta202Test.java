/*
 * Checks that R2ApkDelta202.apply rebuilds a target APK from a base file and a jbsdiff patch, and
 * that it refuses mismatched inputs. setUp makes a random 40 000-byte source and a target that
 * differs from it in 400 bytes, diffs them, and writes the base and the patch into a temporary
 * folder. It only names the output file and does not create it. The apply helper fixes the sizes
 * and passes the three hashes through, so each case varies just the hashes. The progress listener
 * records each verification phase name once, in the order it first appears.
 */
package hu.branolio.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import io.sigpipe.jbsdiff.Diff;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class R2ApkDelta202Test {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final List<String> phases = new ArrayList<>();
    private final R2ApkDelta202.VerifiedProgress230 progress = new R2ApkDelta202.VerifiedProgress230() {
        @Override public void update(long done, long total) { }
        // The contains check keeps only the first report of each phase, so the list shows their
        // order and not how often they were reported.
        @Override public void verifying(String phase, long done, long total) { if (!phases.contains(phase)) phases.add(phase); }
    };
    private byte[] source, target, patch;
    private File base, delta, out;

    private void setUp() throws Exception {
        Random random = new Random(7);
        source = new byte[40_000]; random.nextBytes(source);
        target = source.clone(); for (int i = 1000; i < 1400; i++) target[i] = 9;
        ByteArrayOutputStream recipe = new ByteArrayOutputStream();
        Diff.diff(source, target, recipe);
        patch = recipe.toByteArray();
        base = folder.newFile("base.apk"); Files.write(base.toPath(), source);
        delta = folder.newFile("delta.r2d"); Files.write(delta.toPath(), patch);
        out = new File(folder.getRoot(), "update.apk");
    }

    private void apply(String sourceHash, String targetHash, String patchHash) throws Exception {
        R2ApkDelta202.apply(base, delta, out, source.length, sourceHash, target.length, targetHash,
            patch.length, patchHash, progress, () -> { });
    }

    @Test public void rebuildsTheTargetFromBaseAndPatch() throws Exception {
        setUp();
        apply(Signed.sha(source), Signed.sha(target), Signed.sha(patch));
        assertArrayEquals(target, Files.readAllBytes(out.toPath()));
        // The installed base is checked first, then the patch, then the rebuilt package.
        assertEquals(List.of("installed", "patch", "package"), phases);
    }

    @Test public void refusesWrongBasePatchOrResultAndLeavesNoOutput() throws Exception {
        setUp();
        // Each row holds an expected error code and then the source, target and patch hashes, with
        // one hash wrong per row. For example, the first row passes the target's hash where the
        // source hash belongs.
        String[][] cases = {{"UPDATE_DELTA_SOURCE", Signed.sha(target), Signed.sha(target), Signed.sha(patch)},
            {"UPDATE_DELTA_PATCH", Signed.sha(source), Signed.sha(target), Signed.sha(source)},
            {"UPDATE_DELTA_TARGET", Signed.sha(source), Signed.sha(source), Signed.sha(patch)}};
        for (String[] c : cases) {
            try { apply(c[1], c[2], c[3]); fail(c[0]); } catch (java.io.IOException e) { assertEquals(c[0], e.getMessage()); }
            assertFalse(out.exists());
            // A refused apply must also leave no ".rebuild" file next to the output.
            assertFalse(new File(folder.getRoot(), "update.apk.rebuild").exists());
        }
        // The all-zero patch has the right length and is given its own hash, so the hash check
        // passes and only the patch format can fail.
        Files.write(delta.toPath(), new byte[patch.length]);
        try { apply(Signed.sha(source), Signed.sha(target), Signed.sha(new byte[patch.length])); fail(); }
        catch (java.io.IOException e) { assertEquals("UPDATE_DELTA_FORMAT", e.getMessage()); }
    }
}
