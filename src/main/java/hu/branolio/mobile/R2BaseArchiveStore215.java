/*
 * Holds one base archive identity, an exact size and a lowercase SHA-256, in a directory, and
 * moves it through part, archive and marker files. importLocal appends a stream to a resumable
 * part, hashing the existing prefix together with the new bytes. It then checks the size, the
 * digest and two ZIP entries before renaming the part to the archive and writing the marker.
 * recover219 re-hashes an archive that exists without a marker. ready() accepts the archive only
 * when its length matches and the marker holds the exact stamp. Each file is first passed through
 * regular, which rejects symlinks and anything outside root.
 */
package hu.branolio.mobile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.ZipFile;

/** Belső visszatöltés: szigorú méret, hash és ZIP belépési pont ellenőrzése. */
public final class R2BaseArchiveStore215 {
    /**
     * Both callbacks run once per buffer; Cancel.check aborts work by throwing, and Progress
     * receives bytes done against the expected total.
     */
    public interface Progress{void localCopy(long done,long total)throws IOException;}
    public interface Cancel{void check()throws IOException;}
    /** Accepts only relative data paths that cannot escape the asset root or name code files. */
    public static boolean dataPath(String path){
        if(path==null||path.length()<1||path.length()>1024||path.startsWith("/")||path.contains("\\")||path.contains(":"))return false;
        // The split limit of -1 keeps trailing empty parts, so "a//b" and "dir/" fail, "a/../b"
        // fails on "..", and "maps/one.dat" passes.
        for(String part:path.split("/",-1))if(part.isEmpty()||part.equals(".")||part.equals(".."))return false;
        for(int i=0;i<path.length();i++)if(path.charAt(i)<32||path.charAt(i)==127)return false;
        // Lowercasing first makes the prefix and suffix checks case-insensitive, so "BIN/x" and
        // "lib.SO" are refused.
        String low=path.toLowerCase(Locale.ROOT);
        // Code and runtime namespaces are never served as data.
        if(low.startsWith("bin/")||low.startsWith("dexopt/")||low.matches(".*\\.(dex|so|dll|jar|class|exe|apk|js|py|cs)$"))return false;
        return true;
    }
    /**
     * The file names embed the hash, so stores for different identities can share root without
     * collisions.
     */
    private final File root,archive,part,marker; private final long bytes; private final String hash;
    public R2BaseArchiveStore215(File directory,long expectedBytes,String expectedHash)throws IOException{
        // The size must lie between 1 and 0xffffffff (4294967295), and the hash must be exactly 64
        // lowercase hex digits; an uppercase hash is rejected.
        if(expectedBytes<1||expectedBytes>0xffffffffL||!expectedHash.matches("[a-f0-9]{64}"))throw new IOException("UPDATE_BASE_IDENTITY");
        // root is canonical so that regular can compare canonical parents with it directly.
        root=directory.getCanonicalFile(); if(!root.isDirectory()&&!root.mkdirs())throw new IOException("UPDATE_BASE_DIRECTORY");
        bytes=expectedBytes;hash=expectedHash;archive=new File(root,"base-"+hash+".apk");part=new File(root,"base-"+hash+".pending");marker=new File(root,"verified-"+hash+".txt");
    }
    /**
     * Throws rather than returning false, and it checks the name whether or not the file exists
     * yet.
     */
    private void regular(File f)throws IOException{if(Files.isSymbolicLink(f.toPath())||!f.getCanonicalFile().getParentFile().equals(root))throw new IOException("UPDATE_BASE_PATH");}
    private String stamp(){return "R2-BASE-DATA-215\n"+bytes+"\n"+hash+"\n";}
    /**
     * The marker is read only when it is at most 200 bytes long, and it must equal the stamp byte
     * for byte, so a marker left by another size or hash does not count.
     */
    public boolean ready()throws IOException{synchronized(this){regular(archive);regular(marker);if(!archive.isFile()||archive.length()!=bytes||!marker.isFile()||marker.length()>200)return false;return new String(Files.readAllBytes(marker.toPath()),StandardCharsets.US_ASCII).equals(stamp());}}
    /** Exact bytes already held by this base's sole resumable part; zero when absent. */
    public synchronized long partialBytes218()throws IOException{regular(part);long value=part.isFile()?part.length():0;if(value<0||value>bytes)throw new IOException("UPDATE_BASE_SIZE");return value;}
    public synchronized File file()throws IOException{if(!ready())throw new IOException("UPDATE_BASE_REQUIRED");return archive;}
    /**
     * Two lowercase digits per byte, matching the hash format required by the constructor.
     */
    private static String hex(byte[] value){StringBuilder out=new StringBuilder();for(byte item:value)out.append(String.format(java.util.Locale.ROOT,"%02x",item&255));return out.toString();}

    /** Re-verifies an existing archive and writes its marker only after a full hash and ZIP check. */
    public boolean recover219(Progress progress,Cancel cancel)throws IOException{synchronized(this){if(ready())return true;regular(archive);regular(marker);if(!archive.isFile()||archive.length()!=bytes)return false;try{MessageDigest base=MessageDigest.getInstance("SHA-256");byte[] buffer=new byte[1<<20];long done=0;try(InputStream old=new FileInputStream(archive)){for(int read;(read=old.read(buffer))!=-1;){cancel.check();base.update(buffer,0,read);done+=read;progress.localCopy(done,bytes);}}if(done!=bytes||!hex(base.digest()).equals(hash))return false;try(ZipFile zip=new ZipFile(archive)){if(zip.getEntry("AndroidManifest.xml")==null||zip.getEntry("assets/client-stage.txt")==null)return false;}cancel.check();writeMarker219();return ready();}catch(NoSuchAlgorithmException missing){throw new IOException("UPDATE_BASE_HASH",missing);}}}
    /**
     * The stamp is written to a pending file, synced, then atomically renamed, so the marker is
     * either absent or complete.
     */
    private void writeMarker219()throws IOException{File staged=new File(root,"verified-"+hash+".pending");regular(staged);try(FileOutputStream out=new FileOutputStream(staged)){out.write(stamp().getBytes(StandardCharsets.US_ASCII));out.getFD().sync();}Files.move(staged.toPath(),marker.toPath(),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);}
    /**
     * Importál egy kiválasztott saját példányt, a meglévő részletet folytatva. Jelölő csak
     * sikeres méret-, hash- és ZIP-ellenőrzés után készül; hibás hash esetén a rész törlődik.
     */
    public synchronized void importLocal(InputStream first,Progress progress,Cancel cancel)throws IOException{
        // Resumes from an existing part; a part larger than the expected size is deleted and the
        // copy restarts from zero.
        if(ready())return;regular(part);regular(archive);regular(marker);long requested=part.isFile()?part.length():0;if(requested>bytes){Files.delete(part.toPath());requested=0;}
        // For example, an expected 1000 MiB with a 400 MiB part requires 664 MiB of usable space.
        if(root.getUsableSpace()<bytes-requested+64L*1024L*1024L)throw new IOException("UPDATE_BASE_DISK_SPACE");
        MessageDigest candidate;try{candidate=MessageDigest.getInstance("SHA-256");}catch(Exception error){throw new IOException("UPDATE_BASE_HASH",error);}byte[] buffer=new byte[1<<20];long done=0;
        // The part on disk is hashed again so that the final digest covers the whole file, not
        // only the bytes added in this call.
        if(requested>0){try(InputStream prefix=new FileInputStream(part)){for(int read;(read=prefix.read(buffer))!=-1;){cancel.check();candidate.update(buffer,0,read);done+=read;}}}
        // A mismatch means the part changed length while it was being read.
        if(done!=requested)throw new IOException("UPDATE_BASE_CHANGED");
        // skip may return 0 before the end of the stream, so a single read decides between
        // truncation and one consumed byte.
        for(long skipped=0;skipped<requested;){cancel.check();long span=first.skip(requested-skipped);if(span<=0){if(first.read()==-1)throw new IOException("UPDATE_BASE_TRUNCATED");span=1;}skipped+=span;}
        progress.localCopy(done,bytes);
        // A chunk that would pass the expected size is rejected before it is written; the appended
        // data is synced before the size check.
        try(FileOutputStream out=new FileOutputStream(part,true)){for(int read;(read=first.read(buffer))!=-1;){cancel.check();if(read>bytes-done)throw new IOException("UPDATE_BASE_SIZE");out.write(buffer,0,read);candidate.update(buffer,0,read);done+=read;progress.localCopy(done,bytes);}out.getFD().sync();}
        if(done!=bytes)throw new IOException("UPDATE_BASE_TRUNCATED");
        // Only a hash mismatch deletes the part; truncation or a ZIP failure keeps it for a later
        // resume.
        if(!hex(candidate.digest()).equals(hash)){Files.deleteIfExists(part.toPath());throw new IOException("UPDATE_BASE_HASH");}
        try(ZipFile zip=new ZipFile(part)){if(zip.getEntry("AndroidManifest.xml")==null||zip.getEntry("assets/client-stage.txt")==null)throw new IOException("UPDATE_BASE_ARCHIVE");}
        // The archive is renamed before the marker is written, so a failure between the two leaves
        // an unmarked archive that recover219 can verify.
        cancel.check();Files.move(part.toPath(),archive.toPath(),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);writeMarker219();
    }
}
