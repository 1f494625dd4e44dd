/*
 * Builds signed update documents for tests. head writes the tab-separated header lines and appends
 * the caller's lines; manifest and deltaIndex choose the schema, the magic and the last header
 * line; envelope signs the UTF-8 body with the class key pair and packs magic, Base64 body and
 * Base64 signature into three lines. key hands the matching public key to the code under test, and
 * sha and file build the hash and file lines that the bodies list.
 */
package hu.branolio.mobile;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;

/** Test helper: the tests' own key pair, signed envelopes and hashes. */
final class Signed {
    /**
     * Generated once when the class loads, so every envelope from one test run verifies against
     * the bytes key returns.
     */
    static final KeyPair KEYS;
    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KEYS = generator.generateKeyPair();
        } catch (Exception e) { throw new AssertionError(e); }
    }

    static byte[] key() { return KEYS.getPublic().getEncoded(); }

    static byte[] envelope(String magic, String body) throws Exception {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KEYS.getPrivate());
        signer.update(data);
        Base64.Encoder b64 = Base64.getEncoder();
        // The signature covers the body's UTF-8 bytes, not their Base64 text; the packed result is
        // ASCII because only the magic and Base64 appear in it.
        return (magic + "\n" + b64.encodeToString(data) + "\n" + b64.encodeToString(signer.sign()) + "\n")
            .getBytes(StandardCharsets.US_ASCII);
    }

    /** A manifest created at now; lines are the apk line (optional) and the file lines. */
    static byte[] manifest(long revision, long now, int minApp, int maxApp, String... lines) throws Exception {
        return envelope("R2MANIFEST1", head("R2-UPDATE-MANIFEST-1", revision, now, "app\t" + minApp + "\t" + maxApp, lines));
    }

    /** A delta index created at now for the target apk (version, size, hash); lines are the delta lines. */
    static byte[] deltaIndex(long revision, long now, int version, long size, String sha, String... lines) throws Exception {
        return envelope("R2APKDELTA1", head("R2-APK-DELTA-1", revision, now, "apk\t" + version + "\t" + size + "\t" + sha, lines));
    }

    private static String head(String schema, long revision, long now, String last, String... lines) {
        // Channel and package are fixed, so every document built here names the same channel and
        // package; expires is set 86400 after created, in whatever unit now uses.
        StringBuilder body = new StringBuilder(schema + "\nchannel\tnewpirates-live-beta\npackage\thu.branolio.mobile.newpiratesbeta"
            + "\nrevision\t" + revision + "\ncreated\t" + now + "\nexpires\t" + (now + 86400) + "\n" + last + "\n");
        for (String line : lines) body.append(line).append('\n');
        return body.toString();
    }

    static String sha(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // b & 0xff keeps negative bytes from printing as long sign-extended hex, and %02x pads
        // each byte, so the result is 64 lowercase hex digits.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    static String file(String path, byte[] data) throws Exception {
        return "file\t" + path + "\t" + data.length + "\t" + sha(data);
    }
}
