package hu.branolio.mobile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Parses the signed live-content manifest of the channel. The envelope has the form of
 * R2DeltaIndex202's: an ASCII magic line, base64 signed data and a base64 signature. The signed
 * text holds the channel header, the app range, an optional APK offer and one line a file.
 */
public final class R2UpdateManifest {
  public static final class Entry {
    public final String path; public final long size; public final String sha256;
    Entry(String p, long s, String h) { path = p; size = s; sha256 = h; }
  }
  public static final class Apk {
    public final int version; public final long size; public final String sha256;
    Apk(int v, long s, String h) { version = v; size = s; sha256 = h; }
  }
  public final String digest; public final long revision; public final int minApp, maxApp;
  public final List<Entry> files; public final long total; public final Apk apk;
  private final byte[] envelope;

  private R2UpdateManifest(byte[] raw, String digest, long revision, int minApp, int maxApp, Apk apk, List<Entry> files) {
    envelope = raw.clone(); this.digest = digest; this.revision = revision; this.minApp = minApp; this.maxApp = maxApp;
    this.apk = apk; this.files = Collections.unmodifiableList(files);
    long sum = 0; for (Entry entry : files) sum += entry.size; total = sum;
  }

  /** The signed bytes exactly as received; their SHA-256 is digest. */
  public byte[] envelope() { return envelope.clone(); }

  private static IOException bad(String code) { return new IOException("UPDATE_MANIFEST_" + code); }
  private static String[] field(String line, String name, int fields) throws IOException {
    String[] parts = line.split("\t", -1);
    if (parts.length != fields || !parts[0].equals(name)) throw bad("FIELDS"); return parts;
  }
  private static long number(String text, long min, long max) throws IOException {
    if (!text.matches("0|[1-9][0-9]{0,12}")) throw bad("NUMBER");
    long value = Long.parseLong(text);
    if (value < min || value > max) throw bad("RANGE");
    return value;
  }
  private static String hash(String value) throws IOException {
    if (!value.matches("[a-f0-9]{64}")) throw bad("HASH");
    return value;
  }

  /**
   * Returns a relative path of plain segments that cannot leave the assets folder: no leading
   * slash, no empty, "." or ".." segment, no backslash or other characters outside [A-Za-z0-9._-].
   */
  public static String safePath(String path) throws IOException {
    if (path == null || path.length() > 255 || !path.matches("[A-Za-z0-9._-]+(/[A-Za-z0-9._-]+)*")) throw bad("PATH");
    for (String segment : path.split("/")) if (segment.equals(".") || segment.equals("..")) throw bad("PATH");
    return path;
  }

  /**
   * Checks the SHA256withRSA signature with the given key and parses the manifest. A stored
   * manifest (the active one read back from disk) may be past its expiry; a new download must be
   * current.
   */
  public static R2UpdateManifest verify(byte[] raw, byte[] publicKey, long now, boolean stored) throws IOException {
    if (raw == null || raw.length < 80 || raw.length > 12_582_912) throw bad("SIZE");
    String text = new String(raw, StandardCharsets.US_ASCII);
    if (!text.matches("R2MANIFEST1\\n[A-Za-z0-9+/=]+\\n[A-Za-z0-9+/=]+\\n")) throw bad("ENVELOPE");
    String[] lines = text.split("\n"); byte[] signedData; byte[] signature;
    try { signedData = Base64.getDecoder().decode(lines[1]); signature = Base64.getDecoder().decode(lines[2]); }
    catch (IllegalArgumentException ignored) { throw bad("BASE64"); }
    if (signature.length > 1024) throw bad("SIZE");
    try {
      PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
      if (!(key instanceof RSAPublicKey) || ((RSAPublicKey) key).getModulus().bitLength() < 2048) throw bad("KEY");
      Signature verifier = Signature.getInstance("SHA256withRSA"); verifier.initVerify(key);
      verifier.update(signedData); if (!verifier.verify(signature)) throw bad("SIGNATURE");
    } catch (GeneralSecurityException | IllegalArgumentException ignored) { throw bad("SIGNATURE"); }
    String body;
    try {
      body = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(signedData)).toString();
    } catch (CharacterCodingException ignored) { throw bad("UTF8"); }
    if (!body.endsWith("\n") || body.indexOf('\r') >= 0 || body.indexOf('\0') >= 0) throw bad("TEXT");
    // Seven header lines, an optional apk line, the files and the empty tail after the last newline.
    String[] records = body.split("\n", -1);
    if (records.length < 8 || !records[0].equals("R2-UPDATE-MANIFEST-1")) throw bad("SCHEMA");
    if (!field(records[1], "channel", 2)[1].equals("newpirates-live-beta")
        || !field(records[2], "package", 2)[1].equals("hu.branolio.mobile.newpiratesbeta")) throw bad("TARGET");
    long revision = number(field(records[3], "revision", 2)[1], 1, 1000000000L);
    long created = number(field(records[4], "created", 2)[1], 1, 9999999999L);
    long expires = number(field(records[5], "expires", 2)[1], created + 1, created + 2678400L);
    if (!stored && (created > now + 600L || expires < now)) throw bad("DATE");
    String[] range = field(records[6], "app", 3);
    int minApp = (int) number(range[1], 1, Integer.MAX_VALUE);
    int maxApp = (int) number(range[2], minApp, Integer.MAX_VALUE);
    int next = 7; Apk apk = null;
    if (records[next].startsWith("apk\t")) {
      String[] offer = field(records[next++], "apk", 4);
      apk = new Apk((int) number(offer[1], 1, Integer.MAX_VALUE), number(offer[2], 1, 4294967295L), hash(offer[3]));
    }
    List<Entry> files = new ArrayList<>(); Set<String> seen = new HashSet<>();
    for (int i = next; i < records.length - 1; i++) {
      String[] parts = field(records[i], "file", 4);
      String path = safePath(parts[1]);
      if (!seen.add(path)) throw bad("DUPLICATE");
      files.add(new Entry(path, number(parts[2], 1, 4294967295L), hash(parts[3])));
    }
    try {
      StringBuilder digest = new StringBuilder(64);
      for (byte part : MessageDigest.getInstance("SHA-256").digest(raw)) digest.append(String.format(Locale.ROOT, "%02x", part & 0xff));
      return new R2UpdateManifest(raw, digest.toString(), revision, minApp, maxApp, apk, files);
    } catch (GeneralSecurityException missing) { throw new IOException("UPDATE_SHA256"); }
  }
}
