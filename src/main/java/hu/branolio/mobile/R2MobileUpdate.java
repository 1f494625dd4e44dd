/*
 * Runs the app's self-update from a single background worker. The worker fetches a manifest over
 * HTTPS and verifies it with an embedded key. It then either installs live content files into a
 * private store, or rebuilds a newer APK from a binary patch against the installed one and stages
 * it for the installer. All run state lives in static volatile fields: synchronized entry points
 * such as begin, choose248, later248, inspect248, retry248, probe250 and apply250 change it and
 * start the worker, and snapshot() reports it to the UI as JSON. open() serves an asset from the
 * activated content root when its path is in the active file set, and from the bundled archive
 * otherwise. A separate warmer thread may prefetch the next patch on unmetered networks, and a
 * probe/apply pair handles content-only refreshes through phase250.
 */
package hu.branolio.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;

import org.json.JSONException;
import org.json.JSONObject;

public final class R2MobileUpdate {
    /**
     * Holds the activated content root together with its set of relative paths. It is only ever
     * replaced as a whole through the volatile active field, so a reader sees a root and a path
     * set that belong together.
     */
    private static final class Active {
        final String root; final Set<String> paths;
        Active(String root, List<R2UpdateManifest.Entry> files) {
            this.root = root;
            final Set<String> set = new HashSet<>();
            // Duplicate manifest paths collapse into one set entry. open() then matches the
            // requested relative path against this set by exact string equality.
            for (final R2UpdateManifest.Entry file : files) set.add(file.path);
            this.paths = Collections.unmodifiableSet(set);
        }
    }
    private static final String TAG = "R2Update";
    /**
     * 64 MiB (67,108,864 bytes) of free space that both disk checks require on top of the bytes
     * still to be written.
     */
    private static final long MARGIN = 64L * 1024L * 1024L;
    /**
     * Null means no live content is active, so open() falls back to the bundled archive and
     * activeRoot() returns an empty string.
     */
    private static volatile Active active;
    private static volatile String state = "idle";
    private static volatile String error = "";
    private static volatile String kind = "checking";
    /**
     * completed and total describe only the current phase and are reset between phases.
     * networkBytes223 counts only bytes downloaded with countNetwork set, so warmer prefetches are
     * excluded.
     */
    private static volatile long completed, total, expectedBytes, networkBytes223;
    private static volatile int expectedVersion, offeredCode248;
    private static volatile boolean cancelled, attempt248, required248, trust237, activated237,
        forceOffer248, verifiedOffer248, transferStarted223, baseBytes237, review248,
        available249;
    private static volatile String expectedHash = "", consent237 = "", offer237 = "",
        result248 = "", pendingGrant248 = "", checkedOptional248 = "";
    private static volatile File stagedApk;
    /**
     * Shared by boot, probe250 and apply250. Because working248 checks this one reference, at most
     * one of those runs is started while another is still alive.
     */
    private static Thread worker;

    /**
     * A finished thread stays referenced here, but it counts as idle because isAlive is false.
     */
    private static boolean working248() {
        final Thread current = worker;
        return current != null && current.isAlive();
    }

    /**
     * This file stores "laterHash", the sha256 of an optional APK the user postponed. boot reads
     * it back so the same offer is not shown again.
     */
    private static SharedPreferences prefs248(final Activity activity) {
        return activity.getSharedPreferences("R2EntryUpdates248", Context.MODE_PRIVATE);
    }
    /**
     * Tracks the content-only lifecycle separately from state. The values set here are idle,
     * checking, found, incompatible, failed, applying, committed, handoff and manual.
     */
    private static volatile String phase250 = "idle";
    /**
     * offered250 holds the manifest found by probe250 until apply250 consumes it. loaded250 is the
     * manifest last passed to activate, and probe250 compares new manifests against it.
     */
    private static volatile R2UpdateManifest offered250, loaded250;
    private static Thread warmer249;

    private static boolean trust237(final Activity activity) {
        if (activity == null) return false;
        try {
            // Any RuntimeException from the package manager is read as "cannot install", which
            // sends callers back to the offer screen instead of letting them fail.
            return activity.getPackageManager().canRequestPackageInstalls();
        } catch (final RuntimeException ignored) { return false; }
    }

    // Visszater a program-ajanlat allapotahoz, a korabbi jovahagyas nelkul.
    static synchronized void denied237(final Activity activity) {
        // Clearing consent237 and stagedApk stops install and installAutomatic from going on,
        // because both require a consent that matches the expected hash.
        consent237 = "";
        trust237 = trust237(activity);
        stagedApk = null;
        kind = "program";
        error = "";
        // The required flag comes from boot, where it is set from version < minApp. This keeps a
        // mandatory APK from ever being shown as an optional offer.
        state = required248 ? "program-required" : "program-optional";
    }

    // A jovahagyott ajanlattal ujrainditja a frissitest.
    public static synchronized boolean requestProgram237(final Activity activity) {
        // Acceptance is refused unless an offer is showing, boot verified it, its hash is well
        // formed and no worker is running. This stops a stale or half-checked offer from being
        // approved.
        if (activity == null || !R2Offer248.offered(state) || !verifiedOffer248 ||
            !R2Offer248.hash(offer237) || working248()) return false;
        trust237 = trust237(activity);
        if (!trust237) return false;
        // The approved hash is passed by boot to R2Offer248.decide on the forced rerun. boot also
        // clears it again if the manifest later offers a different APK.
        consent237 = offer237;
        pendingGrant248 = "";
        forceOffer248 = false;
        begin248(activity, true);
        return true;
    }

    /**
     * Takes the install path at once when install access is already granted. Otherwise it
     * remembers the offer in pendingGrant248 and opens the system unknown-sources page for this
     * package, so refreshAccess248 can resume later. It returns true once the settings request is
     * posted, even though starting that page can still fail on the UI thread.
     */
    public static synchronized boolean choose248(final Activity activity) {
        if (activity == null || !R2Offer248.offered(state) || !verifiedOffer248 || working248()) return false;
        if (trust237(activity)) return requestProgram237(activity);
        pendingGrant248 = offer237;
        activity.runOnUiThread(() -> {
            try {
                activity.startActivity(new Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.fromParts("package", activity.getPackageName(), null)));
            } catch (final RuntimeException ignored) {
                // The lambda runs later on the UI thread, outside the synchronized method, so it
                // takes the class lock itself before writing shared state.
                synchronized (R2MobileUpdate.class) {
                    pendingGrant248 = ""; error = "UPDATE_SOURCE_SETTINGS";
                }
            }
        });
        return true;
    }

    /**
     * Re-reads install access, for example after the user comes back from the settings page. It
     * resumes the install only when R2Offer248.mayResume accepts the pending offer, the new access
     * value and window focus.
     */
    public static synchronized void refreshAccess248(final Activity activity) {
        if (activity == null || !R2Offer248.offered(state)) return;
        trust237 = trust237(activity);
        if (R2Offer248.mayResume(state, offer237, pendingGrant248, trust237,
                activity.hasWindowFocus())) requestProgram237(activity);
    }

    /**
     * Postpones an optional offer, and refuses when the offer is required. It clears consent and
     * the staged file, resets the one-shot automatic install flag, and reruns boot with the
     * service forced so content updating goes on.
     */
    public static synchronized boolean later248(final Activity activity) {
        if (activity == null || working248() || !R2Offer248.mayLeave(required248, verifiedOffer248, state))
            return false;
        pendingGrant248 = "";
        consent237 = "";
        forceOffer248 = false;
        // boot prefers this in-memory copy whenever it matches the current offer. That way the
        // postponement holds even before the asynchronous apply() has written the preference.
        checkedOptional248 = offer237;
        prefs248(activity).edit().putString("laterHash", offer237).apply();
        stagedApk = null;
        automaticAttempted = false;
        error = "";
        begin248(activity, true);
        return true;
    }

    /**
     * Starts a user-requested check from ready, bundled or entry-return. review248 and
     * forceOffer248 make boot show a present APK offer even if it was postponed, and otherwise
     * finish in entry-return with result248 filled in.
     */
    public static synchronized boolean inspect248(final Activity activity) {
        if (activity == null || working248() ||
            (!"ready".equals(state) && !"bundled".equals(state) && !"entry-return".equals(state)))
            return false;
        review248 = true;
        forceOffer248 = true;
        pendingGrant248 = "";
        consent237 = "";
        result248 = "";
        begin248(activity, true);
        return true;
    }

    /**
     * Only allowed from error or cancelled. consent237 is not cleared here, so a retried install
     * run still carries the earlier approval unless boot finds a different offer.
     */
    public static synchronized boolean retry248(final Activity activity) {
        if (activity == null || working248() ||
            (!"error".equals(state) && !"cancelled".equals(state))) return false;
        pendingGrant248 = "";
        begin248(activity, true);
        return true;
    }

    /**
     * Leaves review mode without starting a worker, and never while the update is required. The
     * state goes back to bundled or ready depending on whether live content is active.
     */
    public static boolean return248() {
        synchronized (R2MobileUpdate.class) {
            if (!review248 || required248 || working248() ||
                (!"error".equals(state) && !"cancelled".equals(state) && !"entry-return".equals(state)))
                return false;
            review248 = false; forceOffer248 = false; attempt248 = false;
            pendingGrant248 = ""; consent237 = ""; error = "";
            state = active == null ? "bundled" : "ready";
            return true;
        }
    }

    /**
     * Returns true only when the active network is validated and is not metered, both by the
     * metered flag and by its capabilities. Any RuntimeException counts as metered.
     */
    private static boolean unmetered249(final Activity activity) {
        try {
            final ConnectivityManager connectivity =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity == null || connectivity.isActiveNetworkMetered()) return false;
            final Network network = connectivity.getActiveNetwork();
            final NetworkCapabilities capabilities =
                network == null ? null : connectivity.getNetworkCapabilities(network);
            return capabilities != null &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        } catch (final RuntimeException ignored) { return false; }
    }

    // Nem mert halozaton a hatterben elore letolti es ellenorzi a kovetkezo patch-et.
    private static synchronized void warm249(final Activity activity, final URI manifestUri,
        final R2UpdateManifest loaded, final byte[] key, final File root, final int currentVersion) {
        // Only one warmer may run at a time. It also needs an offered APK, a version combination
        // that R2Warm249.eligible accepts, and an unmetered network right now.
        final Thread current = warmer249;
        if (current != null && current.isAlive() || loaded.apk == null ||
            !R2Warm249.eligible(currentVersion, loaded.minApp, loaded.apk.version, loaded.maxApp) ||
            !unmetered249(activity)) return;
        warmer249 = new Thread(() -> {
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                // The patch recipe is matched against one base APK file, so installs split into
                // several APKs are skipped.
                if (activity.getApplicationInfo().splitSourceDirs != null &&
                    activity.getApplicationInfo().splitSourceDirs.length > 0) return;
                final File base = new File(activity.getApplicationInfo().sourceDir);
                // This first room check runs before the patch size is known, so it asks for only 1
                // byte of patch.
                if (!R2Warm249.room(base.length(), 1L, root.getUsableSpace(), true)) return;
                final byte[] envelope = deltaIndex202(manifestUri.resolve("apk-deltas.r2"));
                if (envelope == null) return;
                final R2DeltaIndex202.Entry recipe = R2DeltaIndex202.verify(envelope, key,
                    System.currentTimeMillis() / 1000L, loaded.revision, loaded.apk.version,
                    loaded.apk.size, loaded.apk.sha256)
                    .find(currentVersion, base.length(), R2ContentStore.fileHash(base));
                if (recipe == null || !R2Warm249.room(base.length(), recipe.patchBytes,
                    root.getUsableSpace(), unmetered249(activity))) return;
                final File cache = new File(root, "warm249");
                if (!cache.isDirectory() && !cache.mkdir()) return;
                final File patch = new File(cache, recipe.patchHash + ".r2d");
                final File partial = new File(cache, recipe.patchHash + ".part");
                // Other 64-hex .part or .r2d files are deleted, so the cache keeps at most the one
                // patch this recipe needs.
                final File[] entries = cache.listFiles();
                if (entries != null)
                    for (final File entry : entries)
                        if (!entry.equals(patch) && !entry.equals(partial) &&
                            entry.getName().matches("[0-9a-f]{64}\\.(part|r2d)"))
                            Files.deleteIfExists(entry.toPath());
                // A complete patch with a matching hash is already cached, so there is nothing to
                // do.
                if (patch.isFile() && patch.length() == recipe.patchBytes &&
                    R2ContentStore.fileHash(patch).equals(recipe.patchHash)) return;
                // A full-length partial file with the wrong hash can never be repaired.
                // fetchIsolated249 returns at once when offset == size, so the file must be
                // deleted or it would block every retry.
                if (partial.isFile() && partial.length() == recipe.patchBytes &&
                    !R2ContentStore.fileHash(partial).equals(recipe.patchHash))
                    Files.deleteIfExists(partial.toPath());
                // The one-element array lets the lambda update its last check time. The network is
                // rechecked at most once every 800 ms, not on every chunk.
                final long[] lastCheck = {0L};
                // countNetwork is false here, so prefetched bytes do not count toward
                // networkBytes223, which snapshot reports for the foreground run.
                fetchIsolated249(manifestUri, recipe.patchHash, recipe.patchBytes, partial,
                    (done, all, phase) -> {
                        // The prefetch stops as soon as a foreground APK attempt, a review or a
                        // cancel begins, so it never competes with the user's own run.
                        if (review248 || attempt248 || cancelled) throw new CancellationException();
                        final long now = SystemClock.elapsedRealtime();
                        if (now - lastCheck[0] > 800L) {
                            lastCheck[0] = now;
                            if (!unmetered249(activity)) throw new CancellationException();
                        }
                    }, false);
                // The partial file becomes the cached patch only after its length and hash match.
                // Otherwise it is deleted, so prepareApk202 only finds verified files in warm249.
                if (partial.length() == recipe.patchBytes &&
                    R2ContentStore.fileHash(partial).equals(recipe.patchHash)) {
                    Files.move(partial.toPath(), patch.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    Log.i(TAG, "R2_WARM249_PATCH_VERIFIED bytes=" + recipe.patchBytes);
                    return;
                }
                Files.deleteIfExists(partial.toPath());
            } catch (final Exception deferred) {
                // Every failure, including the CancellationException thrown from the progress
                // callback, is only logged, and a later boot may warm again.
                Log.i(TAG, "R2_WARM249_DEFERRED");
            }
        }, "R2-optional-patch-cache");
        // The daemon flag keeps this optional prefetch from holding the process alive.
        warmer249.setDaemon(true);
        warmer249.start();
    }

    private R2MobileUpdate() {}
    public static String activeRoot() { final Active a = active; return a == null ? "" : a.root; }
    /**
     * Live content is used only for paths in the active set, and safePath processes the path
     * before it is joined to the root. Every other path comes from the bundled archive.
     */
    public static InputStream open(final AssetManager base, final String relativePath)
        throws IOException { final Active a = active; if (a != null && a.paths.contains(relativePath))
        return new FileInputStream(new File(a.root, R2UpdateManifest.safePath(relativePath)));
        return R2BaseArchive215.openBundled(base, relativePath);
    }

    /**
     * Shared by downloads, hashing and content install. A reported phase of "ready" is shown as
     * state "verify", and baseBytes237 is latched once a base download reports any bytes.
     */
    private static synchronized void progress(final long done, final long all, final String phase) {
        transfer205.update(done, all, phase, System.nanoTime());
        completed = done; total = all;
        phaseProgress230 = SystemClock.elapsedRealtime();
        if ("base".equals(kind) && "download".equals(phase) && done > 0L) baseBytes237 = true;
        state = "ready".equals(phase) ? "verify" : phase;
        // The transfer UI is requested only once a download with a known total starts. Zero-total
        // callbacks do not mark the transfer as started.
        if ("download".equals(phase) && all > 0L) { transferStarted223 = true; showTransfer223(); }
    }

    /**
     * Read-and-clear, so only the first call after begin() sees true.
     */
    public static synchronized boolean takeReused250() {
        final boolean value = reused250;
        reused250 = false;
        return value;
    }

    public static synchronized void begin(final Activity activity) {
        // True when begin() finds content already active or the bundled fallback chosen, with no
        // worker running. begin248 then returns without rerunning.
        reused250 = !working248() && (active != null || "bundled".equals(state));
        begin248(activity, false);
    }

    /**
     * Always records the activity weakly for later UI requests. Without forceService, a run that
     * already ended in content, an offer, bundled or an install step is not repeated, so repeated
     * lifecycle calls do not refetch.
     */
    private static synchronized void begin248(final Activity activity, final boolean forceService) {
        R2UpdateRestart201.opened(activity);
        owner223 = new WeakReference<>(activity);
        if (worker != null && worker.isAlive()) return;
        if (!forceService && (active != null || R2Offer248.offered(state) || "bundled".equals(state) ||
            "apk-ready".equals(state) || "installing".equals(state) ||
            "install-requested".equals(state))) return;
        // Every run-scoped field is reset before the new worker starts, so snapshot never mixes
        // values from two runs.
        attempt248 = false; transfer205.reset(); baseBytes237 = false;
        activated237 = false; transferStarted223 = false; networkBytes223 = 0L;
        preparation230 = ""; preparationVisible230 = false; sourceLabel230 = "";
        state = "checking"; error = ""; kind = "checking"; cancelled = false; total = 0L; completed = 0L;
        stagedApk = null; automaticAttempted = false;
        expectedVersion = 0; expectedHash = ""; expectedBytes = 0L;
        worker = new Thread(() -> {
            // The final showTransfer223 lets the progress UI show the run's end state, success or
            // failure.
            try { boot(activity); } finally { showTransfer223(); }
        }, "R2-Live-Updates"); worker.setDaemon(true); worker.start();
    }

    /**
     * Main worker path. It checks the package, reads the app version, prepares the base archive,
     * and fetches and verifies the manifest. After choosing a route it installs content, shows an
     * offer, or prepares an APK, and on failure falls back to cached content or the bundled
     * assets.
     */
    private static void boot(final Activity activity) {
        final long now = System.currentTimeMillis() / 1000L;
        // The catch block reads these locals. version 0 means the failure came before package info
        // was read, and baseMissing stays true until the base archive is ensured.
        int version = 0; boolean tooOld = false; boolean baseMissing = true; R2ContentStore store = null;
        try {
            if (!"hu.branolio.mobile.newpiratesbeta".equals(activity.getPackageName())) throw new IOException("UPDATE_PACKAGE");
            final PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = version(info);
            // The label shown to the user is the versionName cut to at most 80 characters, or the
            // numeric version when there is no name.
            sourceLabel230 = info.versionName == null ? Integer.toString(version) :
                info.versionName.substring(0, Math.min(80, info.versionName.length()));
            Log.i(TAG,"R2_UPDATE_APP_VERSION="+version);
            Log.i(TAG,"R2_INSTALL_ACCESS220="+R2InstallAccess220.snapshot(activity));
            R2BaseArchive215.initialize(activity); baseMissing=!R2BaseArchive215.ready();

            // The same embedded key is passed to the content store, manifest verification and
            // delta-index verification.
            final byte[] key = Base64.getDecoder().decode("MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAzu3a42iLrdApuc+8BEqY7a+1zzipjri5fikpC95cBedV8o23KlvkqSPPFJlk96p3NM5pvYIm6PUbEBjLTaZ5mY1cJxd3e4uoPwwW1iJxJfiQSpGVWfK1DrphtAfEC/eFyZXFb1H12/f9cAJIwIUbUHYeq9q0zxwEgqeKDP2Lhm5i8uTwocEkK/xqMzDTyAWRih3SCSawARQsrpsF66pKev2PbmYKoAVCs1jFfwMG1a2fg0TQrncvyLjvStMhJ9mqwySxqAH5nFTgp9NO9QxM2Ic56TY05aD/aJKNJJ4pdXPrHH31p9uN7ANDatD/syXnuQ8KlEbEyMbzDKFerbXolOj6mvXkbdc8grZ48hNpZeo/WZfVjbQhktP3ckelUDCGwaE3J5tJO1UCxA1uPnkY6U8wbqJH6qxvWMPD3rRIcA/rJPeG9o93Sy2Uh2jR/DWnncHmTgR/vmUTJgXSn1ic11xQITnTSnNqZVEDbYHEg4TFL1StsFUP1usif1ksprtVAgMBAAE=");
            final File root = new File(activity.getFilesDir(), "r2-live-content-v1");
            store = new R2ContentStore(root, key, ignored -> checkCancel());
            // checkedUri accepts only the one expected manifest address and throws UPDATE_URL for
            // anything else.
            final URI manifestUri = checkedUri("https://updates.example/mobile-live/manifest.r2");
            // R2Network248.retry uses pause248 as its sleeper, so a cancel during a backoff wait
            // ends the retries at once.
            final byte[] envelope = R2Network248.retry(
                () -> manifest(manifestUri),
                R2MobileUpdate::pause248);
            final R2UpdateManifest loaded =
                R2UpdateManifest.verify(envelope, key, now, false);
            store.checkRevision(loaded, now); checkCancel();
            // An app newer than maxApp fails the run. An app older than minApp is not an error
            // here but makes the APK offer required.
            if (version > loaded.maxApp) throw new IOException("UPDATE_APP_TOO_NEW");
            tooOld = version < loaded.minApp;
            required248 = tooOld;
            final String currentOffer = loaded.apk == null ? "" : loaded.apk.sha256;
            final int currentCode = loaded.apk == null ? 0 : loaded.apk.version;
            // When the offered APK changes, an approval or pending settings grant for the old hash
            // is dropped so it cannot carry over to the new file.
            if (!R2Offer248.same(currentOffer, offer237)) {
                pendingGrant248 = ""; consent237 = "";
            }
            offer237 = currentOffer; offeredCode248 = currentCode;
            trust237 = trust237(activity);
            // Example: installed 10, minApp 9, maxApp 12 and offered 11 gives true. Offered 10
            // gives false because it is not newer, and offered 13 gives false because it is above
            // maxApp.
            verifiedOffer248 = currentCode > version && currentCode <= loaded.maxApp &&
                currentCode >= loaded.minApp && R2Offer248.hash(currentOffer);
            final String storedLater = R2Offer248.same(currentOffer, checkedOptional248) ?
                checkedOptional248 : prefs248(activity).getString("laterHash", "");
            R2Offer248.Route route = R2Offer248.decide(version, loaded.minApp,
                loaded.maxApp, currentCode, currentOffer, consent237, storedLater,
                forceOffer248, trust237);
            available249 = verifiedOffer248;
            // R2Warm249.passive may turn the chosen route into KEEP, which keeps the current app
            // and lets the warmer prefetch.
            if (R2Warm249.passive(route, tooOld, forceOffer248, review248))
                route = R2Offer248.Route.KEEP;
            if (route == R2Offer248.Route.INVALID) throw new IOException("UPDATE_APK_VERSION");
            // An offer stops the run in the offer state without any transfer. The user answers it
            // through choose248, requestProgram237 or later248.
            if (route == R2Offer248.Route.REQUIRED || route == R2Offer248.Route.OFFER) {
                denied237(activity);
                Log.i(TAG, "R2_HARBOR248_OFFER required=" + tooOld +
                    " transfer=false"); return;
            }
            // In review mode nothing is installed. result248 is "deferred" for KEEP and "current"
            // otherwise.
            if (review248 && route != R2Offer248.Route.INSTALL) {
                result248 = route == R2Offer248.Route.KEEP ? "deferred" : "current";
                state = "entry-return"; return;
            }
            if (route != R2Offer248.Route.INSTALL) {
                kind = "content";
                // The lambda passed to ensure downloads the base archive with progress and cancel
                // hooks. The returned flag only chooses which log line is written.
                final String baseLog = R2BaseStartup219.ensure(R2BaseArchive215::ready, () -> {
                    kind = "base"; Log.i(TAG,"R2_BASE219_AUTOMATIC_BEGIN");
                    state = "download";
                    R2BaseArchive215.downloadFirst218(
                        activity,
                        (done,all)->progress(done,all,"download"),
                        R2MobileUpdate::checkCancel);
                }) ? "R2_BASE219_AUTOMATIC_READY" : "R2_BASE219_REUSED_NO_DOWNLOAD";
                // Innentol az alapcsomag mar nem oka a hibanak.
                baseMissing = false;
                Log.i(TAG, baseLog);
                kind = "content"; state = "applying";
                // Remote blobs are fetched through fetch with retries and resume. activate then
                // publishes the installed manifest with source "remote".
                activate(store, store.install(envelope, now, version,
                    (hash,size,file,progress)->fetch(manifestUri,hash,size,file,progress),
                    R2MobileUpdate::progress), "remote");
                if (route == R2Offer248.Route.KEEP) warm249(activity, manifestUri, loaded, key, root, version);
                // KEEP eseten a korabban letoltott APK- es patch-fajlok megmaradnak.
                final File[] entries = route==R2Offer248.Route.KEEP ? null :
                    root.listFiles();
                // Leftover staged APKs, their .rebuild files and delta patches in the root are
                // deleted for non-KEEP routes, ignoring failures. The warm249 directory does not
                // match the pattern, so it is kept.
                if(entries!=null)
                    for(final File entry:entries)
                        if(entry.getName().matches(
                            "(?:update-[a-f0-9]{64}\\.apk(?:\\.rebuild)?|delta-[a-f0-9]{64}\\.r2d)"))
                            try { Files.deleteIfExists(entry.toPath()); } catch(IOException | SecurityException ignored) {}
                return;
            }
            // attempt248 makes any later failure end in error instead of the cache fallback, and
            // it also tells a running warmer to stop.
            attempt248 = true; kind = "app"; expectedVersion = loaded.apk.version; expectedHash = loaded.apk.sha256;
            expectedBytes = loaded.apk.size;
            // Ha a helyi elokeszites elhuzodik, megjelenik a folyamatjelzo.
            new Handler(Looper.getMainLooper())
                .postDelayed(() -> {
                    // Runs on the main thread 1500 ms later and shows the progress UI only if this
                    // worker is still alive, still preparing, and not finished.
                    final Thread current=worker;
                    if(current!=null && current.isAlive() &&
                        !preparation230.isEmpty() &&
                        !state.equals("ready") && !state.equals("bundled")) {
                        preparationVisible230=true; showTransfer223();
                    }
                }, 1500L);
            // The file is named after the target hash, so files for different targets never clash.
            final File staged = new File(root, "update-" + loaded.apk.sha256 + ".apk");
            Files.deleteIfExists(new File(root, staged.getName() + ".rebuild").toPath()); // Elozo session nyoma.
            // Example: a 50,000,000-byte target with 20,000,000 bytes already staged needs
            // 30,000,000 bytes plus MARGIN free.
            final long resumeBytes = staged.isFile()
                ? Math.min(staged.length(), loaded.apk.size) : 0L;
            if (root.getUsableSpace() < loaded.apk.size - resumeBytes + MARGIN)
                throw new IOException("UPDATE_DISK_SPACE");
            prepareApk202(activity, manifestUri, loaded, key, root, staged, version);
            phase230("package");
            state = "verify";
            // Final check before staging. The size and the full sha256 must match the manifest,
            // and on a mismatch the file is deleted so it is not reused.
            if (staged.length() != loaded.apk.size || !hex202(R2HashProgress230.hash(staged,
                (done,all)->progress(done,all,"verify"),
                R2MobileUpdate::checkCancel))
                .equals(loaded.apk.sha256)) {
                Files.deleteIfExists(staged.toPath()); throw new IOException("UPDATE_APK_HASH");
            }
            // The rebuilt APK must carry the same signer as the installed app for the target
            // version, as decided by R2ApkCertificate202.same.
            if (!sameSigner(activity, staged, loaded.apk.version))
                throw new IOException("UPDATE_APK_SIGNER");
            checkCancel(); preparation230 = "";
            // stagedApk is set only after every check has passed, and apk(), validStaged and the
            // install methods read it.
            stagedApk = staged; state = "apk-ready";
            showTransfer223();
        } catch (final Exception e) {
            // code() reduces the exception to an UPDATE_ code or a generic one before it is logged
            // and shown.
            error = code(e); Log.w(TAG, "UPDATE_LIVE_CHANNEL_REJECTED " + error);
            if (cancelled) { state = "cancelled"; return; }
            // No cache fallback is used when the version is unknown, the app is too old, the base
            // archive is missing, an APK attempt or review is running, or the update is required.
            if (version == 0 || tooOld || baseMissing || attempt248 || review248 || required248) {
                state = "error"; return;
            }
            if (store != null) try {
                // A cached manifest is used only while the installed version still lies within its
                // minApp..maxApp range.
                final R2UpdateManifest cached = store.active(now);
                if (cached != null && version >= cached.minApp && version <= cached.maxApp) {
                    activate(store, cached, "cache"); return;
                }
            } catch (final IOException | SecurityException cacheProblem) {
                Log.w(TAG, "UPDATE_LIVE_CACHE_REJECTED " + code(cacheProblem));
            }
            // With no usable cache the run settles on the bundled assets and clears progress.
            active=null; total=completed=0; state="bundled"; Log.i(TAG,"R2_UPDATE_LIVE_BUNDLED");
        }
    }

    /**
     * Lowercase hex with two digits per byte. Example: the bytes 0x0a and 0xff give "0aff", since
     * & 0xff removes the sign.
     */
    private static String hex202(final byte[] value) {
        final StringBuilder out=new StringBuilder(value.length*2);
        for(final byte byteValue:value)out.append(String.format(Locale.ROOT,"%02x",byteValue&0xff));
        return out.toString();
    }

    /**
     * Returns null on 404, meaning no delta index is published, and needs 200 otherwise. The
     * 131,072-byte (128 KiB) cap is checked against the declared length and again while reading,
     * and the whole read must finish within 15 s.
     */
    private static byte[] deltaIndex202(final URI indexUri) throws IOException {
        final HttpURLConnection connection=connection(indexUri,3500,4500);
        final long started=System.nanoTime();
        try{
            final int status=connection.getResponseCode();
            R2Network248.status(status);
            if(status==404)return null;
            if(status!=200)throw new IOException("UPDATE_DELTA_INDEX_HTTP");
            if(connection.getContentLengthLong()>131_072L)throw new IOException("UPDATE_DELTA_INDEX_SIZE");
            try(InputStream stream=connection.getInputStream();
                ByteArrayOutputStream out=new ByteArrayOutputStream()){
                final byte[]buffer=new byte[8192];
                int length;
                while((length=stream.read(buffer))!=-1){
                    checkCancel();
                    if(ms(started)>15_000L||out.size()+length>131_072)
                        throw new IOException("UPDATE_DELTA_INDEX_SIZE");
                    out.write(buffer,0,length);
                }
                return out.toByteArray();
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Reuses a staged APK that is already complete. Otherwise it fetches and verifies the delta
     * index for this manifest revision and target, hashes the installed base APK to find a recipe,
     * downloads the patch, and rebuilds the target into the staged file.
     */
    private static void prepareApk202(final Activity activity, final URI manifestUri,
        final R2UpdateManifest loaded, final byte[] key, final File root, final File staged,
        final int currentVersion) throws Exception {
        // A full-length staged file is returned only if its hash matches. A wrong or shorter file
        // falls through and is later deleted before the rebuild.
        if (staged.isFile() && staged.length() == loaded.apk.size) {
            phase230("package");
            if (hex202(R2HashProgress230.hash(staged,
                (done,all)->progress(done,all,"verify"),R2MobileUpdate::checkCancel))
                .equals(loaded.apk.sha256)) return;
        }
        final URI deltaUri = manifestUri.resolve("apk-deltas.r2");
        final byte[] envelope = R2Network248.retry(
            () -> deltaIndex202(deltaUri), R2MobileUpdate::pause248);
        // Without a delta index there is no download path for the APK here, so the attempt fails.
        if (envelope == null) throw new IOException("UPDATE_DELTA_UNAVAILABLE");
        final R2DeltaIndex202 index = R2DeltaIndex202.verify(envelope, key,
            System.currentTimeMillis() / 1000L, loaded.revision, loaded.apk.version,
            loaded.apk.size, loaded.apk.sha256);
        // As in warm249, a patch can only apply to a single base APK file.
        if (activity.getApplicationInfo().splitSourceDirs != null &&
            activity.getApplicationInfo().splitSourceDirs.length > 0)
            throw new IOException("UPDATE_DELTA_BASE_SPLIT");
        final File base = new File(activity.getApplicationInfo().sourceDir);
        phase230("installed");
        state = "verify"; total = 0L; completed = 0L;
        final String baseHash = hex202(R2HashProgress230.hash(base,
            (done,all)->progress(done,all,"verify"),
            R2MobileUpdate::checkCancel));
        final R2DeltaIndex202.Entry recipe = index.find(currentVersion,
            base.length(), baseHash);
        if (recipe == null) throw new IOException("UPDATE_DELTA_BASE_MISMATCH");
        // Patches above 64 MiB are rejected before any download.
        if (recipe.patchBytes > 64L * 1024L * 1024L)
            throw new IOException("UPDATE_DELTA_TOO_LARGE");
        kind = "delta";
        Log.i(TAG,"R2_UPDATE_PATCH_BYTES="+recipe.patchBytes+
            " target="+loaded.apk.version);
        final File patch = new File(root, "delta-" + recipe.patchHash + ".r2d");
        // A verified prefetched patch is moved into place only when no patch exists yet. If the
        // move fails the patch is simply downloaded.
        final File v249Patch=new File(new File(root,"warm249"),
            recipe.patchHash+".r2d");
        // Az elore letoltott, ellenorzott patch atveheto.
        if(!patch.exists()&&v249Patch.isFile()&&
            v249Patch.length()==recipe.patchBytes&&
            R2ContentStore.fileHash(v249Patch).equals(recipe.patchHash))
            try{Files.move(v249Patch.toPath(),patch.toPath());}
            catch(final IOException ignored){}
        // A full-length patch with a wrong hash is deleted. A shorter file is kept so fetch can
        // resume it with a Range request.
        if (patch.isFile() && patch.length() == recipe.patchBytes &&
            !hex202(R2HashProgress230.hash(patch,
                (done,all)->progress(done,all,"verify"),
                R2MobileUpdate::checkCancel)).equals(recipe.patchHash))
            Files.delete(patch.toPath());
        // Needed space is the full target size, plus what R2Network248.remaining gives for the
        // patch at its current length, plus MARGIN.
        if (root.getUsableSpace() < loaded.apk.size + R2Network248.remaining(
            recipe.patchBytes, patch.isFile() ? patch.length() : 0L) + MARGIN)
            throw new IOException("UPDATE_DISK_SPACE");
        preparation230 = "";
        fetch(manifestUri, recipe.patchHash, recipe.patchBytes, patch,
            R2MobileUpdate::progress);
        state = "verify"; total = 0L; completed = 0L;
        // The old staged file is removed so the rebuild writes a fresh target instead of adding to
        // stale bytes.
        if (staged.exists()) Files.delete(staged.toPath());
        // Both source and target are given with expected size and hash, so apply can check the
        // input base and the rebuilt output. It reports assembly as applying and its checks as
        // verify.
        R2ApkDelta202.apply(base, patch, staged, recipe.sourceBytes,
            recipe.sourceHash, loaded.apk.size, loaded.apk.sha256,
            recipe.patchBytes, recipe.patchHash,
            new R2ApkDelta202.VerifiedProgress230(){
                @Override public void update(final long done,final long all){
                    phase230("assemble");
                    progress(done,all,"applying");
                }
                @Override public void verifying(final String phase,
                    final long done,final long all){
                    phase230(phase);
                    progress(done,all,"verify");
                }
            },
            R2MobileUpdate::checkCancel);
        Log.i(TAG,"R2_DELTA202_APK_REBUILT patchBytes="+
            recipe.patchBytes+" targetBytes="+loaded.apk.size+
            " version="+loaded.apk.version);
    }

    /**
     * Builds the Active snapshot from the canonical asset root and publishes it before state
     * becomes ready. Since && binds tighter than ||, the content stamp is recorded only for source
     * "remote", and announce decides when that does not give true.
     */
    private static void activate(
        final R2ContentStore store, final R2UpdateManifest loaded, final String source)
        throws IOException {
        final Active next = new Active(store.activeAssets(loaded).getCanonicalPath(), loaded.files);
        preparation230 = "";
        loaded250 = loaded;
        active = next;
        activated237 = "remote".equals(source) &&
            recordContent250(owner223.get(), loaded) ||
            R2EntryUpdate237.announce(source, networkBytes223, baseBytes237);
        // After activation, progress shows the manifest total as both done and total.
        total = completed = loaded.total;
        state = "ready";
        Log.i(TAG, "R2_UPDATE_LIVE_READY source=" + source + " revision=" + loaded.revision + " files=" + loaded.files.size());
    }

    /**
     * Only sets the flag; work stops at the next checkCancel. The flag is cleared only when
     * begin248, probe250 or apply250 starts a new run.
     */
    public static void cancel() { cancelled = true; }
    /**
     * A thread interrupt is treated like cancel(), so interrupted sleeps and loops end with the
     * same UPDATE_CANCELLED code.
     */
    private static void checkCancel() throws IOException {
        if (cancelled || Thread.currentThread().isInterrupted()) throw new IOException("UPDATE_CANCELLED");
    }

    static URI checkedUri(final String value) throws IOException {
        if (!"https://updates.example/mobile-live/manifest.r2".equals(value)) throw new IOException("UPDATE_URL");
        return URI.create(value);
    }

    /**
     * Checks cancel before opening. Redirects are not followed and caching is off, and identity
     * encoding keeps Content-Length and Range offsets in raw file bytes.
     */
    private static HttpURLConnection connection(final URI uri, final int connectMs, final int readMs) throws IOException {
        checkCancel();
        final HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(connectMs); connection.setReadTimeout(readMs);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "Remix2-NewPirates-Android");
        return connection;
    }

    /**
     * Requires status 200. The body is capped at 12,582,912 bytes (12 × 1,048,576) by header and
     * while reading, and the whole read must finish within 10 s.
     */
    private static byte[] manifest(final URI uri) throws IOException {
        final HttpURLConnection connection = connection(uri, 3_500, 4_500);
        final long started = System.nanoTime();
        try {
            final int status = connection.getResponseCode();
            R2Network248.status(status); if (status != 200) throw new IOException("UPDATE_MANIFEST_HTTP");
            if (connection.getContentLengthLong() > 12_582_912L)
                throw new IOException("UPDATE_MANIFEST_SIZE");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                final byte[] buffer = new byte[32 * 1024]; int read;
                while ((read = input.read(buffer)) != -1) {
                    checkCancel();
                    if (ms(started) > 10_000L || output.size() + read > 12_582_912)
                        throw new IOException("UPDATE_MANIFEST_LIMIT");
                    output.write(buffer, 0, read);
                } return output.toByteArray();
            }
        } finally { connection.disconnect(); }
    }

    private static long ms(final long started) { return (System.nanoTime() - started) / 1_000_000L; }

    /**
     * Checks cancel before and after sleeping. An interrupt is restored on the thread and reported
     * as UPDATE_CANCELLED.
     */
    private static void pause248(final long milliseconds) throws IOException {
        checkCancel();
        try { Thread.sleep(milliseconds); }
        catch (final InterruptedException interrupted) {
            Thread.currentThread().interrupt(); throw new IOException("UPDATE_CANCELLED", interrupted);
        }
        checkCancel();
    }

    /**
     * Each retry calls fetchIsolated249 again, which continues from whatever length the file
     * already has.
     */
    private static void fetch(
        final URI manifestUri, final String hash, final long size, final File file,
        final R2ContentStore.Progress onProgress) throws IOException {
        R2Network248.retry(() -> {
            checkCancel();
            fetchOnce248(manifestUri, hash, size, file, onProgress);
            return null;
        }, R2MobileUpdate::pause248);
    }

    private static void fetchOnce248(
        final URI manifestUri, final String hash, final long size, final File file,
        final R2ContentStore.Progress onProgress) throws IOException {
        // Foreground downloads count toward networkBytes223.
        fetchIsolated249(manifestUri, hash, size, file, onProgress, true);
    }

    // A countNetwork jelzi, hogy a letoltott bajtok beszamitanak-e a forgalomba.
    private static void fetchIsolated249(
        final URI manifestUri, final String hash, final long size, final File file,
        final R2ContentStore.Progress onProgress, final boolean countNetwork) throws IOException {
        // The hash must be exactly 64 lowercase hex characters and the size must be between 1 and
        // 2^32 - 1 bytes.
        if (!hash.matches("[a-f0-9]{64}") || size < 1L || size >= 1L << 32)
            throw new IOException("UPDATE_BLOB");
        // A file longer than the expected size is discarded. A file of exactly that size returns
        // without any request, leaving content checks to the callers.
        long offset = file.isFile() ? file.length() : 0L;
        if (offset > size) { Files.delete(file.toPath()); offset = 0L; }
        if (offset == size) return;
        final HttpURLConnection connection = connection(manifestUri.resolve("blobs/" + hash), 6_000, 12_000);
        if (offset > 0L) connection.setRequestProperty("Range", "bytes=" + offset + "-");
        final long started = System.nanoTime();
        try {
            final int status = connection.getResponseCode();
            R2Network248.status(status);
            // Resume is accepted only on 206 with a nonzero offset. A 200 restarts from zero, and
            // FileOutputStream is opened without append so the file is overwritten.
            final boolean resume = status == 206 && offset > 0L;
            if (status != 200 && !resume) throw new IOException("UPDATE_BLOB_HTTP");
            // Example: offset 1,000 and size 5,000 send "Range: bytes=1000-" and need "bytes
            // 1000-4999/5000" and, if present, a Content-Length of 4,000.
            if (resume && !String.format(Locale.ROOT, "bytes %d-%d/%d", offset,
                size - 1L, size).equals(connection.getHeaderField("Content-Range")))
                throw new IOException("UPDATE_RANGE");
            if (!resume) offset = 0L;
            final long length = connection.getContentLengthLong();
            if (length >= 0L && length != size - offset) throw new IOException("UPDATE_LENGTH");
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(file, resume)) {
                final byte[] buffer = new byte[65_536]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // Bytes beyond the declared size are rejected, and one attempt may last at
                    // most 30 minutes.
                    checkCancel(); if (ms(started) > 30L * 60_000L || offset + read > size)
                        throw new IOException("UPDATE_BLOB_LIMIT");
                    output.write(buffer, 0, read); offset += read;
                    if (countNetwork)
                        synchronized (R2MobileUpdate.class) { networkBytes223 += read; }
                    onProgress.update(offset, size, "download");
                }
                // The data is synced to disk before the size check, so a file that passes is fully
                // written.
                output.getFD().sync();
            }
            // A short stream throws, and the partial file stays for the next resume.
            if (offset != size) throw new IOException("UPDATE_TRUNCATED");
        } finally { connection.disconnect(); }
    }

    private static int version(final PackageInfo info) throws IOException {
        // Uses the long version code on API 28 (P) and later and the int versionCode before that,
        // then R2AppVersionPolicy.fromPackage converts it.
        return R2AppVersionPolicy.fromPackage(
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode);
    }

    private static boolean sameSigner(final Activity activity, final File file, final int target)
        throws Exception { return R2ApkCertificate202.same(activity, file, target); }

    private static String code(final Exception error) {
        final String message = error.getMessage();
        // Only messages of the form UPDATE_ plus 1 to 48 uppercase letters, digits or underscores
        // pass through. Example: "UPDATE_RANGE" stays as it is, while any other message becomes
        // UPDATE_NETWORK_OR_STORAGE.
        return message != null && message.matches("UPDATE_[A-Z0-9_]{1,48}") ?
            message : "UPDATE_NETWORK_OR_STORAGE";
    }

    public static synchronized String snapshot() {
        try {
            // Download counters are reported only in download, and local counters only in verify
            // or applying, otherwise 0. This keeps the UI from showing a verify count as network
            // progress.
            return new JSONObject().put("state", state).put("error", error)
                .put("kind", kind)
                .put("completed", state.equals("download") ? completed : 0L)
                .put("total", state.equals("download") ? total : 0L)
                .put("localCompleted", state.equals("verify") || state.equals("applying") ? completed : 0L)
                .put("localTotal", state.equals("verify") || state.equals("applying") ? total : 0L)
                .put("bytesPerSecond",transfer205.rate(state,System.nanoTime()))
                .put("targetVersion", expectedVersion).put("offeredCode248", offeredCode248)
                .put("available249",available249)
                .put("required248", required248)
                .put("later248", R2Offer248.mayLeave(required248, verifiedOffer248, state))
                .put("result248", result248).put("sourceCanInstall237", trust237)
                .put("activatedContent237", activated237)
                .put("transferStarted223",
                    "content".equals(kind) || "base".equals(kind) ?
                        R2EntryUpdate237.realData(kind,networkBytes223,baseBytes237) :
                        transferStarted223)
                .put("networkBytes223",networkBytes223)
                .put("preparation230",preparation230)
                .put("sourceLabel230",sourceLabel230)
                .put("localElapsedMs230",Math.max(0L,SystemClock.elapsedRealtime()-phaseSince230))
                .put("localIdleMs230",Math.max(0L,SystemClock.elapsedRealtime()-phaseProgress230))
                .toString();
        } catch (final JSONException impossible) { return "{\"state\":\"error\",\"error\":\"UPDATE_STATE\"}"; }
    }

    /**
     * Null until boot has fully verified a staged APK, and again after denied237 or later248.
     */
    public static File apk() { return stagedApk; }

    /**
     * Lets installer code report its own state and error. The writes are to volatile fields
     * without the class lock.
     */
    static void installerState(final String nextState, final String nextError) {
        error = nextError;
        state = nextState;
        showTransfer223();
    }

    /**
     * The progress UI is requested only for APK work, not for content, base, checking or program
     * kinds, and only when R2UpdateVisibility223 allows it.
     */
    private static void showTransfer223() {
        final Activity activity=owner223.get();
        if(activity!=null&&!"content".equals(kind)&&
            !"base".equals(kind)&&
            !"checking".equals(kind)&&
            !"program".equals(kind)&&
            R2UpdateVisibility223.visible(state,transferStarted223||preparationVisible230))
            R2Progress220.request(activity);
    }

    static int targetCode() { return expectedVersion; }

    /**
     * The candidate must be the same canonical file as the staged APK and have the expected size,
     * sha256 and signer.
     */
    static boolean validStaged(final Activity activity, final File candidate) throws Exception {
        return stagedApk != null && candidate.getCanonicalPath().equals(stagedApk.getCanonicalPath())
            && candidate.length() == expectedBytes && R2ContentStore.fileHash(candidate).equals(expectedHash)
            && sameSigner(activity, candidate, expectedVersion);
    }

    /**
     * Limits each run to one automatic install attempt. It is reset by begin248 and later248.
     */
    private static boolean automaticAttempted;

    public static synchronized void installAutomatic(final Activity activity) {
        // Needs consent matching the expected hash, a staged file, and R2UpdateFlow201.automatic
        // approving the state. If install access was revoked meanwhile, it returns to the offer.
        if (!R2EntryUpdate237.matches(expectedHash,consent237) ||
            stagedApk == null || !R2UpdateFlow201.automatic(state, error, automaticAttempted)) return;
        if (!trust237(activity)) { denied237(activity); return; }
        automaticAttempted = true;
        activity.runOnUiThread(() -> R2ApkInstaller.automatic(activity));
    }
    static String lastInstallError228() { return error; }

    /**
     * A user-requested install. It has the same consent and access checks as installAutomatic but
     * no one-attempt limit.
     */
    public static void install(final Activity activity) {
        if (!R2EntryUpdate237.matches(expectedHash,consent237) ||
            !trust237(activity)) { denied237(activity); return; }
        activity.runOnUiThread(() -> R2ApkInstaller.request(activity));
    }
    private static final R2TransferProgress205 transfer205=
        new R2TransferProgress205();
    /**
     * Held weakly so the long-lived static state does not keep a finished activity alive.
     */
    private static WeakReference<Activity> owner223=new WeakReference<>(null);
    private static volatile boolean preparationVisible230;
    private static volatile long phaseProgress230,phaseSince230;
    private static volatile String preparation230="",sourceLabel230="";
    private static boolean reused250;
    /**
     * Starts at -15,000 so the first probe passes the cooldown even soon after boot. Example:
     * elapsedRealtime 3,000 gives 3,000 - (-15,000) = 18,000, which is at least 15,000.
     */
    private static long lastProbe250=-15_000L;
    private static final long probeCooldown250=15_000L;

    /**
     * Compares the stamp of the manifest with the stored "files" value, and an unchanged stamp
     * returns false. A new stamp is written with commit() and returns true only if an older stamp
     * existed, so the first content seen is not reported as a change.
     */
    private static boolean recordContent250(
        final Activity activity,final R2UpdateManifest loaded){
        if(activity==null)return false;
        final android.content.SharedPreferences prefs=
            activity.getSharedPreferences("r2-data-generation-250",
                Context.MODE_PRIVATE);
        final String stamp=R2DataPlan250.stamp(loaded);
        final String old=prefs.getString("files","");
        if(stamp.equals(old))return false;
        prefs.edit().putString("files",stamp).commit();
        return !old.isEmpty();
    }

    public static String phase250(){return phase250;}

    /**
     * Checks for new content without installing it. This is allowed only from ready or bundled,
     * outside review, from the idle, failed or incompatible phases, and at most once every 15 s.
     */
    public static synchronized boolean probe250(final Activity activity){
        if(activity==null||working248()||review248||
            (!"ready".equals(state)&&!"bundled".equals(state))||
            (!"idle".equals(phase250)&&!"failed".equals(phase250)&&
             !"incompatible".equals(phase250)))return false;
        final long current=SystemClock.elapsedRealtime();
        if(current-lastProbe250<probeCooldown250)return false;
        lastProbe250=current;
        phase250="checking";offered250=null;cancelled=false;
        worker=new Thread(()->{
            try{
                final URI manifestUri=checkedUri("https://updates.example/mobile-live/manifest.r2");
                final byte[]key=Base64.getDecoder().decode("MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAzu3a42iLrdApuc+8BEqY7a+1zzipjri5fikpC95cBedV8o23KlvkqSPPFJlk96p3NM5pvYIm6PUbEBjLTaZ5mY1cJxd3e4uoPwwW1iJxJfiQSpGVWfK1DrphtAfEC/eFyZXFb1H12/f9cAJIwIUbUHYeq9q0zxwEgqeKDP2Lhm5i8uTwocEkK/xqMzDTyAWRih3SCSawARQsrpsF66pKev2PbmYKoAVCs1jFfwMG1a2fg0TQrncvyLjvStMhJ9mqwySxqAH5nFTgp9NO9QxM2Ic56TY05aD/aJKNJJ4pdXPrHH31p9uN7ANDatD/syXnuQ8KlEbEyMbzDKFerbXolOj6mvXkbdc8grZ48hNpZeo/WZfVjbQhktP3ckelUDCGwaE3J5tJO1UCxA1uPnkY6U8wbqJH6qxvWMPD3rRIcA/rJPeG9o93Sy2Uh2jR/DWnncHmTgR/vmUTJgXSn1ic11xQITnTSnNqZVEDbYHEg4TFL1StsFUP1usif1ksprtVAgMBAAE=");
                final byte[]envelope=R2Network248.retry(()->manifest(manifestUri),R2MobileUpdate::pause248);
                final long now=System.currentTimeMillis()/1000L;
                final R2UpdateManifest loaded=R2UpdateManifest.verify(
                    envelope,key,now,false);
                final R2ContentStore store=new R2ContentStore(new File(
                    activity.getFilesDir(),"r2-live-content-v1"),key);
                store.checkRevision(loaded,now);
                final int versionCode=version(activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(),0));
                // An app version outside minApp..maxApp marks the probe incompatible, and nothing
                // is offered.
                if(versionCode<loaded.minApp||versionCode>loaded.maxApp){
                    phase250="incompatible";
                    return;
                }
                // When R2DataPlan250.different finds nothing new against the last activated
                // manifest, the phase goes back to idle.
                if(!R2DataPlan250.different(loaded250,loaded)){
                    phase250="idle";
                    return;
                }
                offered250=loaded;
                phase250="found";
            }catch(final Exception failure){
                Log.w(TAG,"R2_CONTENT_PROBE250 "+code(failure));
                phase250="failed";
            }
        },"R2-content-preview");
        worker.setDaemon(true);
        worker.start();
        return true;
    }

    /**
     * Consumes the probed manifest, clearing offered250 so it cannot be applied twice. It then
     * installs that manifest's envelope through the content store with cancel and progress hooks.
     */
    public static synchronized boolean apply250(final Activity activity){
        if(activity==null||working248()||review248||!"found".equals(phase250)||
            offered250==null)return false;
        final R2UpdateManifest loaded=offered250;offered250=null;
        phase250="applying";kind="content";state="applying";
        networkBytes223=0L;total=completed=0L;transfer205.reset();
        activated237=false;transferStarted223=false;cancelled=false;
        error="";
        worker=new Thread(()->{
            try{
                final File root=new File(activity.getFilesDir(),
                    "r2-live-content-v1");
                final R2ContentStore store=new R2ContentStore(root,
                    Base64.getDecoder().decode("MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAzu3a42iLrdApuc+8BEqY7a+1zzipjri5fikpC95cBedV8o23KlvkqSPPFJlk96p3NM5pvYIm6PUbEBjLTaZ5mY1cJxd3e4uoPwwW1iJxJfiQSpGVWfK1DrphtAfEC/eFyZXFb1H12/f9cAJIwIUbUHYeq9q0zxwEgqeKDP2Lhm5i8uTwocEkK/xqMzDTyAWRih3SCSawARQsrpsF66pKev2PbmYKoAVCs1jFfwMG1a2fg0TQrncvyLjvStMhJ9mqwySxqAH5nFTgp9NO9QxM2Ic56TY05aD/aJKNJJ4pdXPrHH31p9uN7ANDatD/syXnuQ8KlEbEyMbzDKFerbXolOj6mvXkbdc8grZ48hNpZeo/WZfVjbQhktP3ckelUDCGwaE3J5tJO1UCxA1uPnkY6U8wbqJH6qxvWMPD3rRIcA/rJPeG9o93Sy2Uh2jR/DWnncHmTgR/vmUTJgXSn1ic11xQITnTSnNqZVEDbYHEg4TFL1StsFUP1usif1ksprtVAgMBAAE="),
                    ignored->checkCancel());
                final int version=version(activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(),0));
                final URI manifestUri=checkedUri("https://updates.example/mobile-live/manifest.r2");
                final R2UpdateManifest installed=store.install(
                    loaded.envelope(),System.currentTimeMillis()/1000L,version,
                    (hash,size,file,progress)->fetch(manifestUri,hash,size,file,progress),
                    R2MobileUpdate::progress);
                // The installed result must have the same digest as the probed manifest, so a
                // different install result is not committed.
                if(!installed.digest.equals(loaded.digest))
                    throw new IOException("UPDATE_CONTENT_ID");
                recordContent250(activity,installed);
                state="ready";phase250="committed";
            }catch(final Exception error){
                R2MobileUpdate.error=code(error);
                // On failure the state goes back to bundled or ready, depending on whether content
                // is active.
                state=active==null?"bundled":"ready";
                phase250="failed";
                Log.w(TAG,"R2_CONTENT_APPLY250 "+R2MobileUpdate.error);
            }
        },"R2-content-only");
        worker.setDaemon(true);worker.start();
        return true;
    }

    /**
     * Works only after a committed apply. The handoff starts on the UI thread if the activity is
     * focused and not finishing, otherwise the phase goes back to committed so the call can be
     * repeated.
     */
    public static synchronized boolean relaunch250(final Activity activity,final boolean english){
        if(activity==null||!"committed".equals(phase250))return false;
        phase250="handoff";
        activity.runOnUiThread(()->{
            if(!activity.hasWindowFocus()||activity.isFinishing()){
                phase250="committed";
                return;
            }
            try{
                // The supplier lets the handoff check that the phase is still "handoff" while it
                // runs.
                R2ContentHandoff250.start(activity,english,
                    ()->"handoff".equals(phase250));
            }catch(final RuntimeException error){
                // If the handoff cannot start, the phase becomes manual.
                phase250="manual";
                Log.w(TAG,"R2_CONTENT_HANDOFF250_UNAVAILABLE");
            }
        });
        return true;
    }

    /**
     * Timers are reset and a log line written only when the phase name changes. snapshot derives
     * localElapsedMs230 from phaseSince230 and localIdleMs230 from phaseProgress230, which
     * progress() also refreshes.
     */
    private static void phase230(final String next){
        if(!next.equals(preparation230)){
            preparation230=next;
            phaseSince230=phaseProgress230=SystemClock.elapsedRealtime();
            Log.i(TAG,"R2_LOCAL_PROGRESS230 phase="+next);
        }
    }
}
