/*
 * Keeps a base APK in no-backup storage, identified by its exact size and SHA-256, and serves its
 * assets when the installed APK lacks them. initialize must succeed first: it moves a ready legacy
 * copy out of the files directory, then selects the first known source whose store is already
 * ready, falling back to the default identity. The import and download paths both call initialize,
 * pick a source and hand the bytes to the store chosen by select. openBundled reads from a ZipFile
 * held open on the verified archive.
 */
package hu.branolio.mobile;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** 215-ös archívum megtartása szigorú SHA-256 azonosítással. */
public final class R2BaseArchive215 {
    /** A megtartott alap APK elvárt mérete és SHA-256 értéke. */
    public static final long SOURCE_BYTES=4202146387L;
    public static final String SOURCE_SHA256="483e5e5ac3e79525fc01eec8f8c90c38881153abc71d8d15df34916a43f36071";
    /**
     * store is the selected identity, directory is set by initialize, and retained is opened on
     * the first fallback read and reused afterwards.
     */
    private static R2BaseArchiveStore215 store; private static ZipFile retained; private static File directory;
    private R2BaseArchive215(){}
    public static synchronized void initialize(Context c) throws IOException {
        // Once a store exists, later calls return at once; if initialize throws before a store is
        // chosen, store stays null and store() keeps failing.
        if(store!=null)return;directory=new File(c.getNoBackupFilesDir(),"r2-retained-base-v215");
        File legacy=new File(c.getFilesDir(),"r2-retained-base-v215");
        // The legacy directory moves only when the new one is absent, the legacy one is not a
        // symlink, it sits directly under the files directory, and it already holds a ready
        // default-identity archive; otherwise it stays in place.
        if(!directory.exists()&&legacy.isDirectory()){ if(Files.isSymbolicLink(legacy.toPath())||!legacy.getCanonicalFile().getParentFile().equals(c.getFilesDir().getCanonicalFile()))throw new IOException("UPDATE_BASE_PATH"); if(new R2BaseArchiveStore215(legacy,SOURCE_BYTES,SOURCE_SHA256).ready())Files.move(legacy.toPath(),directory.toPath(),StandardCopyOption.ATOMIC_MOVE);}
        // Sources are tried in array order and the first ready one wins.
        for(R2BaseSources218.Source source:R2BaseSources218.SOURCES){ R2BaseArchiveStore215 candidate=new R2BaseArchiveStore215(directory,source.bytes,source.hash); if(candidate.ready()){store=candidate;return;}}
        // With nothing verified, the default identity is chosen so that ready() reports false
        // until an import or download completes.
        store=new R2BaseArchiveStore215(directory,SOURCE_BYTES,SOURCE_SHA256);
    }
    /** No source activation is possible before initialize succeeds. */
    static synchronized R2BaseArchiveStore215 store() throws IOException{ if(store==null)throw new IOException("UPDATE_BASE_REQUIRED"); return store; }
    /**
     * Keeps a ready store; otherwise it replaces the store with one for the given source, so an
     * identified import can switch away from the default identity.
     */
    private static synchronized R2BaseArchiveStore215 select(R2BaseSources218.Source source) throws IOException{ if(directory==null)throw new IOException("UPDATE_BASE_REQUIRED"); if(store==null||!store.ready())store=new R2BaseArchiveStore215(directory,source.bytes,source.hash); return store; }
    /** Igaz, ha a kiválasztott alap archívum ellenőrzött. */
    public static synchronized boolean ready() throws IOException {
        return store!=null&&store.ready();
    }
    /** Érvényes azonosítás után csak fájlhelyet ad a natív betöltőnek. */
    public static synchronized String nativePath() throws IOException {
        return store().file().getCanonicalPath();
    }

    /** Whether the size matches a known base source. */
    static boolean recognizedSize218(long bytes){return R2BaseSources218.size(bytes);}
    /** Identifies the selected source in a first pass, then imports it in a second pass. */
    static void importSelected218(Context c,Uri uri,R2BaseArchiveStore215.Progress p,R2BaseArchiveStore215.Cancel k) throws IOException{initialize(c); if(ready())return; R2BaseSources218.Source source; try(InputStream first=c.getContentResolver().openInputStream(uri)){if(first==null)throw new IOException("UPDATE_BASE_URI");source=R2BaseSources218.identify(first,p,k);} try(InputStream second=c.getContentResolver().openInputStream(uri)){if(second==null)throw new IOException("UPDATE_BASE_URI");select(source).importLocal(second,p,k);}}
    /**
     * Only the first source is downloaded, and only when it equals SOURCE_BYTES and SOURCE_SHA256,
     * so the fixed download is checked against the constant identity.
     */
    static void downloadFirst218(Context c,R2BaseArchiveStore215.Progress p,R2BaseArchiveStore215.Cancel k) throws IOException{initialize(c); if(ready())return; R2BaseSources218.Source source=R2BaseSources218.SOURCES[0]; if(source.bytes!=SOURCE_BYTES||!source.hash.equals(SOURCE_SHA256))throw new IOException("UPDATE_BASE_IDENTITY"); R2BaseTransfer218.download(new URL("https://downloads.example/mobile-live/releases/Base%200.9.13%20Android%20ARM64%20BETA.apk"),source.bytes,select(source),p,k);}

    /** Reads from the verified internal base when an asset is missing from the installed APK. */
    public static InputStream openBundled(AssetManager assets, String path) throws IOException {
        // The path is checked before either lookup, so a rejected name is not served from the
        // installed APK either.
        if(!R2BaseArchiveStore215.dataPath(path))throw new IOException("UPDATE_BASE_PATH");
        try{return assets.open(path);}catch(FileNotFoundException expected){
            synchronized(R2BaseArchive215.class){
                // The ZipFile stays open after this call because the returned streams read from
                // it; the lock covers only opening it and looking up the entry.
                if(retained==null)retained=new ZipFile(store().file());
                ZipEntry entry=retained.getEntry("assets/"+path);
                // Directories and entries with a size below 1 byte or above 128 MiB are reported
                // as missing; an unknown size of -1 is rejected as well.
                if(entry==null||entry.isDirectory()||entry.getSize()<1||entry.getSize()>128L*1024L*1024L)throw new FileNotFoundException(path);
                return retained.getInputStream(entry);
            }
        }
    }
}
