/*
 * Exercises R2BaseArchiveStore215, R2BaseTransfer218 and R2BaseArchive215. A store is a folder
 * that expects an archive of a given size and SHA hash. It is filled from a local stream or by an
 * HTTP download from a static server that serves the temporary folder. An interrupted import keeps
 * its partial bytes, so a later import or download can resume. A completed one leaves a
 * "verified-<hash>.txt" marker that ready() depends on. R2BaseArchive215 holds its store in static
 * fields, which the tests set and clear through reflection.
 */
package hu.branolio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.StaticServer;

@RunWith(RobolectricTestRunner.class)
public class R2BaseArchiveTest {
    /**
     * Progress and cancel callbacks that do nothing, shared by every call.
     */
    private static final R2BaseArchiveStore215.Progress P = (done, total) -> { };
    private static final R2BaseArchiveStore215.Cancel C = () -> { };
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private byte[] zip;

    @Before public void serve() throws Exception {
        zip = zip("AndroidManifest.xml", "assets/client-stage.txt");
        Files.write(folder.newFile("base.apk").toPath(), zip);
        // Port 0 lets the server choose a free port, and url() reads the chosen port back.
        server = StaticServer.start(folder.getRoot().toPath(), 0);
    }

    @After public void stop() throws Exception {
        server.stop(0);
        // Both static fields are reset after each test so that a store set in one test is not seen
        // by the next.
        for (String name : new String[]{"store", "retained"}) field(name).set(null, null);
    }

    /**
     * The fields are private statics, so reflection is the only way the test can set or clear
     * them.
     */
    private static Field field(String name) throws Exception {
        Field field = R2BaseArchive215.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static byte[] zip(String... names) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                // Each entry holds a repeated text line, so openBundled later has known content
                // whose start can be checked.
                zip.write(("stage of " + name + "\n").repeat(40).getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }

    private R2BaseArchiveStore215 store(String name, byte[] data) throws Exception {
        // The store always expects the real zip's length, but the hash of data. Passing other
        // bytes therefore gives a store whose hash check must fail.
        return new R2BaseArchiveStore215(folder.newFolder(name), zip.length, Signed.sha(data));
    }

    /** The zip's first 300 bytes, then the connection drops. */
    private InputStream cut() {
        return new FilterInputStream(new ByteArrayInputStream(zip, 0, 300)) {
            @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                int read = super.read(buffer, offset, length);
                // Throwing instead of returning -1 makes the import see a failed transfer rather
                // than a short, complete stream.
                if (read < 0) throw new IOException("cut");
                return read;
            }
        };
    }

    private URL url(String name) throws Exception {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/" + name);
    }

    @Test public void importsResumesRecoversDownloadsAndServesMissingAssets() throws Exception {
        R2BaseArchiveStore215 local = store("local", zip), fresh = store("fresh", zip), resumed = store("resumed", zip);
        // local and resumed each first receive a cut import, leaving 300 bytes on disk for the
        // next call to resume from.
        for (R2BaseArchiveStore215 store : new R2BaseArchiveStore215[]{local, resumed}) {
            try { store.importLocal(cut(), P, C); fail(); } catch (IOException e) { assertEquals("cut", e.getMessage()); }
            assertEquals(300, store.partialBytes218());
        }
        local.importLocal(new ByteArrayInputStream(zip), P, C);
        assertTrue(local.ready());
        // Deleting only the marker makes ready() false while the archive file stays; recover219
        // still returns true for the file that was left.
        Files.delete(new File(folder.getRoot(), "local/verified-" + Signed.sha(zip) + ".txt").toPath());
        assertFalse(local.ready());
        assertTrue(local.recover219(P, C));
        // fresh downloads from zero, while resumed continues from its 300 kept bytes. All three
        // stores must end with the whole archive's hash.
        R2BaseTransfer218.download(url("base.apk"), zip.length, fresh, P, C);
        R2BaseTransfer218.download(url("base.apk"), zip.length, resumed, P, C);
        for (R2BaseArchiveStore215 store : new R2BaseArchiveStore215[]{local, fresh, resumed})
            assertEquals(Signed.sha(zip), R2ContentStore.fileHash(store.file()));
        // With local set as the static store, openBundled finds "client-stage.txt" under the
        // archive's assets/ entry.
        field("store").set(null, local);
        try (InputStream in = R2BaseArchive215.openBundled(RuntimeEnvironment.getApplication().getAssets(), "client-stage.txt")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("stage of assets/client-stage.txt\n"));
        }
    }

    @Test public void refusesWrongHashIncompleteArchiveForeignUrlAndCodePaths() throws Exception {
        R2BaseArchiveStore215 wrong = store("wrong", new byte[1]);
        try { wrong.importLocal(new ByteArrayInputStream(zip), P, C); fail(); }
        catch (IOException e) { assertEquals("UPDATE_BASE_HASH", e.getMessage()); }
        // A hash mismatch keeps no partial bytes, so a later attempt starts from zero.
        assertEquals(0, wrong.partialBytes218());
        // This one-entry zip matches its own size and hash but is still refused as an archive, so
        // the import checks contents beyond the hash.
        byte[] partial = zip("AndroidManifest.xml");
        try { new R2BaseArchiveStore215(folder.newFolder("partial"), partial.length, Signed.sha(partial))
            .importLocal(new ByteArrayInputStream(partial), P, C); fail(); }
        catch (IOException e) { assertEquals("UPDATE_BASE_ARCHIVE", e.getMessage()); }
        // This address is refused with the URL code rather than with a network error.
        try { R2BaseTransfer218.download(new URL("http://localhost:1/base.apk"), zip.length, store("plain", zip), P, C); fail(); }
        catch (IOException e) { assertEquals("UPDATE_BASE_URL", e.getMessage()); }
        // A file that the served folder lacks gives the HTTP code.
        try { R2BaseTransfer218.download(url("missing.apk"), zip.length, store("missing", zip), P, C); fail(); }
        catch (IOException e) { assertEquals("UPDATE_BASE_HTTP", e.getMessage()); }
        // A path under lib/ is refused, even though asset names are served from the archive.
        try { R2BaseArchive215.openBundled(RuntimeEnvironment.getApplication().getAssets(), "lib/client.so"); fail(); }
        catch (IOException e) { assertEquals("UPDATE_BASE_PATH", e.getMessage()); }
    }
}
