/*
 * Exercises the update flow end to end on Robolectric. A first run with no reachable server must
 * end in a network or storage error and fall back to APK assets. A leftover cancel must not stop a
 * later probe. R2ContentStore must install, replace and prune generations, refuse an older
 * revision and rebuild a damaged active one. Each blob is served over a local HTTP server under
 * its SHA name, which is how the download callback finds it by hash.
 */
package hu.branolio.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import stubs.StaticServer;

@RunWith(RobolectricTestRunner.class)
public class R2MobileUpdateTest {
    /**
     * Fixed time in epoch seconds, used both to create manifests and to check them, so date rules
     * never depend on the clock.
     */
    private static final long NOW = 1_800_000_000L;
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Puts text in the stand-in's blobs folder and returns its manifest line. */
    private String file(File remote, String path, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // Naming the blob by its hash lets identical content in different manifests share one
        // file, so it is fetched only once.
        File blob = new File(remote, "blobs/" + Signed.sha(data));
        blob.getParentFile().mkdirs();
        Files.write(blob.toPath(), data);
        return Signed.file(path, data);
    }

    private static String read(R2ContentStore store, String path) throws Exception {
        // Resolves the path inside the assets of whichever generation the store reports active at
        // NOW; this throws if that generation is corrupt.
        return Files.readString(new File(store.activeAssets(store.active(NOW)), path).toPath());
    }

    /**
     * begin works in the background, so the snapshot is polled every 50 ms for up to 15 s while it
     * still says "checking".
     */
    @Test public void beginWithoutServerEndsInErrorAndOpenServesApkAssets() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        R2MobileUpdate.begin(activity);
        JSONObject snapshot = new JSONObject(R2MobileUpdate.snapshot());
        for (int i = 0; i < 300 && snapshot.getString("state").equals("checking"); i++) {
            Thread.sleep(50);
            snapshot = new JSONObject(R2MobileUpdate.snapshot());
        }
        assertEquals("error", snapshot.getString("state"));
        assertEquals("UPDATE_NETWORK_OR_STORAGE", snapshot.getString("error"));
        // An empty active root means no downloaded content is active, so open must return the
        // bytes packaged in the app's assets.
        assertEquals("", R2MobileUpdate.activeRoot());
        try (InputStream in = R2MobileUpdate.open(activity.getAssets(), "r2-update220-background.png")) {
            assertArrayEquals(Files.readAllBytes(new File("src/main/assets/r2-update220-background.png").toPath()), in.readAllBytes());
        }
    }

    /** A cancel left over from an earlier run does not fail the next probe before it asks. */
    @Test public void probeAfterCancelReachesTheNetwork() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // The state field is static. Setting it by reflection to "bundled" lets probe250 start,
        // and finally restores it so later tests see the earlier value.
        Field state = R2MobileUpdate.class.getDeclaredField("state");
        state.setAccessible(true);
        Object before = state.get(null);
        state.set(null, "bundled");
        try {
            // The cancel comes before the probe, yet the probe must still try the network and fail
            // there rather than end as cancelled.
            R2MobileUpdate.cancel();
            assertTrue(R2MobileUpdate.probe250(activity));
            for (int i = 0; i < 600 && R2MobileUpdate.phase250().equals("checking"); i++) Thread.sleep(50);
            assertEquals("failed", R2MobileUpdate.phase250());
            // Exactly one probe log line is expected, carrying the network or storage code.
            assertEquals(List.of("R2_CONTENT_PROBE250 UPDATE_NETWORK_OR_STORAGE"), ShadowLog.getLogsForTag("R2Update").stream()
                .map(log -> log.msg).filter(msg -> msg.startsWith("R2_CONTENT_PROBE250")).collect(Collectors.toList()));
        } finally { state.set(null, before); }
    }

    @Test public void installsReplacesPrunesRefusesRollbackAndRebuildsDamage() throws Exception {
        File remote = folder.newFolder("remote"), root = folder.newFolder("store");
        // Port 0 lets the system pick a free port; the download lambda reads that port back from
        // the server.
        HttpServer server = StaticServer.start(remote.toPath(), 0);
        List<String> fetched = new ArrayList<>();
        // Records every requested hash so the test can count fetches, then copies the served blob
        // into the output file. Progress reports are ignored.
        R2ContentStore.Download download = (hash, size, output, progress) -> {
            fetched.add(hash);
            try (InputStream in = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/blobs/" + hash).openStream()) {
                Files.copy(in, output.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        };
        R2ContentStore.Progress progress = (done, total, stage) -> { };
        try {
            R2ContentStore store = new R2ContentStore(root, Signed.key());
            // Arguments are revision, creation time, lowest and highest app version, then file
            // lines. Revision 2 changes only d/b.txt, and revision 3 drops it and changes a.txt. 3
            // lies inside each manifest's 1 to 5 range.
            byte[] one = Signed.manifest(1, NOW, 1, 5, file(remote, "a.txt", "alpha"), file(remote, "d/b.txt", "beta"));
            byte[] two = Signed.manifest(2, NOW, 1, 5, file(remote, "a.txt", "alpha"), file(remote, "d/b.txt", "gamma"));
            byte[] three = Signed.manifest(3, NOW, 1, 5, file(remote, "a.txt", "omega"));
            R2UpdateManifest first = store.install(one, NOW, 3, download, progress);
            assertEquals(first.digest, store.active(NOW).digest);
            assertEquals("beta", read(store, "d/b.txt"));
            R2UpdateManifest second = store.install(two, NOW, 3, download, progress);
            assertEquals("gamma", read(store, "d/b.txt"));
            // Three fetches: alpha and beta for revision 1, then only gamma, because alpha's hash
            // is already stored.
            assertEquals(3, fetched.size());
            R2UpdateManifest third = store.install(three, NOW, 3, download, progress);
            // After revision 3 only the last two generations remain, so revision 1's is pruned.
            assertEquals(Set.of(second.digest, third.digest), Set.of(new File(root, "generations").list()));
            // The beta blob was used only by revision 1, so pruning removes it.
            assertFalse(new File(root, "blobs/" + Signed.sha("beta".getBytes(StandardCharsets.UTF_8))).exists());
            // Revision 2 is now older than the active revision 3, so installing it again is
            // refused.
            try { store.install(two, NOW, 3, download, progress); fail(); }
            catch (IOException e) { assertEquals("UPDATE_ROLLBACK", e.getMessage()); }
            // Changing one active file without changing its length still makes active() report
            // corruption.
            Files.writeString(new File(store.activeAssets(third), "a.txt").toPath(), "omeg4");
            try { store.active(NOW); fail(); } catch (IOException e) { assertEquals("UPDATE_ACTIVE_CORRUPT", e.getMessage()); }
            // Installing the same manifest again rebuilds the generation under the same digest and
            // restores the original text.
            assertEquals(third.digest, store.install(three, NOW, 3, download, progress).digest);
            assertEquals("omega", read(store, "a.txt"));
        } finally { server.stop(0); }
    }
}
