/*
 * Checks a signed delta-patch index and returns it as an immutable list of entries, each naming a
 * source APK by version, size and SHA-256 hex plus the patch for it. verify unwraps a three-line
 * ASCII envelope and checks an RSA SHA256withRSA signature over the decoded payload. It then
 * parses the payload as tab-separated records whose channel, package, revision, dates and target
 * APK must match the caller's values. Each failure is an IOException whose message is
 * UPDATE_DELTA_INDEX_ followed by a short code.
 */
package hu.branolio.mobile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class R2DeltaIndex202 {
  public static final class Entry {
    public final int version; public final long sourceBytes; public final String sourceHash; public final long patchBytes; public final String patchHash;
    Entry(int v, long s, String h, long p, String ph) { version = v; sourceBytes = s; sourceHash = h; patchBytes = p; patchHash = ph; }
  }
  public final List<Entry> entries;
  private R2DeltaIndex202(List<Entry> values) { entries = Collections.unmodifiableList(values); }
  private static IOException bad(String code) { return new IOException("UPDATE_DELTA_INDEX_" + code); }
  private static String[] field(String line, String name, int fields) throws IOException {
    // The -1 limit keeps trailing empty fields, so a missing or extra tab fails the count check.
    String[] parts = line.split("\t", -1);
    if (parts.length != fields || !parts[0].equals(name)) throw bad("FIELDS"); return parts;
  }
  private static long number(String text, long min, long max) throws IOException {
    // At most 13 digits with no leading zero, so the text always fits a long before the range
    // test.
    if (!text.matches("0|[1-9][0-9]{0,12}")) throw bad("NUMBER");
    try {
      long value = Long.parseLong(text);
      if (value < min || value > max) throw bad("RANGE");
      return value;
    } catch (NumberFormatException ignored) { throw bad("NUMBER"); }
  }
  private static String hash(String value) throws IOException {
    if (!value.matches("[a-f0-9]{64}")) throw bad("HASH");
    return value;
  }
  public static R2DeltaIndex202 verify(byte[] raw, byte[] publicKey, long now, long channelRevision,
      int targetVersion, long targetBytes, String targetSha) throws IOException {
    if (raw == null || raw.length < 80 || raw.length > 131072) throw bad("SIZE");
    String text = new String(raw, StandardCharsets.US_ASCII);
    // Requires the header line plus two Base64 lines, each ending in a newline; non-ASCII bytes
    // decode to replacement characters and fail here.
    if (!text.matches("R2APKDELTA1\\n[A-Za-z0-9+/=]+\\n[A-Za-z0-9+/=]+\\n")) throw bad("ENVELOPE");
    String[] lines = text.split("\n"); byte[] signedData; byte[] signature;
    try { signedData = Base64.getDecoder().decode(lines[1]); signature = Base64.getDecoder().decode(lines[2]); }
    catch (IllegalArgumentException ignored) { throw bad("BASE64"); }
    if (signedData.length > 65536 || signature.length > 1024) throw bad("SIZE");
    try {
      PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
      // A key that is not RSA, or has a modulus under 2048 bits, is refused before verifying.
      if (!(key instanceof RSAPublicKey) || ((RSAPublicKey) key).getModulus().bitLength() < 2048) throw bad("KEY");
      Signature verifier = Signature.getInstance("SHA256withRSA"); verifier.initVerify(key);
      verifier.update(signedData); if (!verifier.verify(signature)) throw bad("SIGNATURE");
    } catch (GeneralSecurityException | IllegalArgumentException ignored) { throw bad("SIGNATURE"); }
    String body;
    try {
      body = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(signedData)).toString();
    } catch (CharacterCodingException ignored) { throw bad("UTF8"); }
    // The required trailing newline leaves an empty last record after the split; CR and NUL are
    // refused.
    if (!body.endsWith("\n") || body.indexOf('\r') >= 0 || body.indexOf('\0') >= 0) throw bad("TEXT");
    String[] records = body.split("\n", -1);
    // Seven header records, one delta line and the trailing empty record give the minimum of 9; 73
    // allows at most 65 delta lines.
    if (records.length < 9 || records.length > 73 || !records[0].equals("R2-APK-DELTA-1")) throw bad("SCHEMA");
    if (!field(records[1], "channel", 2)[1].equals("newpirates-live-beta")
        || !field(records[2], "package", 2)[1].equals("hu.branolio.mobile.newpiratesbeta")) throw bad("TARGET");
    if (number(field(records[3], "revision", 2)[1], 1, 1000000000L) != channelRevision) throw bad("REVISION");
    long created = number(field(records[4], "created", 2)[1], 1, 9999999999L);
    // expires must come after created and at most 2678400 later, so created 1000 allows 1001 to
    // 2679400.
    long expires = number(field(records[5], "expires", 2)[1], created + 1, created + 2678400L);
    // now uses the unit of created and expires; created may be up to 600 ahead of now, and an
    // expired index is refused.
    if (created > now + 600L || expires < now) throw bad("DATE");
    String[] target = field(records[6], "apk", 4);
    if (number(target[1], 1, Integer.MAX_VALUE) != targetVersion || number(target[2], 1, 4294967295L) != targetBytes
        || !hash(target[3]).equals(targetSha)) throw bad("APK");
    List<Entry> values = new ArrayList<>(); Set<String> seen = new HashSet<>();
    for (int i = 7; i < records.length - 1; i++) {
      String[] parts = field(records[i], "delta", 6);
      // Sources must be older than the target; with targetVersion 1 the range is empty and any
      // delta line fails with RANGE.
      int source = (int) number(parts[1], 1, targetVersion - 1); long bytes = number(parts[2], 1, 4294967295L);
      // A patch must be at least 96 bytes and smaller than the full APK, capped at 536870912;
      // targetBytes 50000000 allows up to 49999999.
      String sourceHash = hash(parts[3]); long patchBytes = number(parts[4], 96, Math.min(536870912L, targetBytes - 1));
      String patchHash = hash(parts[5]); String key = source + ":" + sourceHash;
      // Version and source hash together identify a source, so a repeated build fails.
      if (!seen.add(key)) throw bad("DUPLICATE");
      values.add(new Entry(source, bytes, sourceHash, patchBytes, patchHash));
    }
    if (values.isEmpty()) throw bad("EMPTY"); return new R2DeltaIndex202(values);
  }
  /**
   * Linear scan returning the first entry equal in version, size and hash, or null; sha must be
   * lowercase to match.
   */
  public Entry find(int version, long bytes, String sha) {
    for (Entry entry : entries) if (entry.version == version && entry.sourceBytes == bytes
        && entry.sourceHash.equals(sha)) return entry;
    return null;
  }
}
