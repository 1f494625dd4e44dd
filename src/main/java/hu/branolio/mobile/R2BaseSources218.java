/*
 * Recognizes a base APK by streaming it through SHA-256 and matching both its byte count and
 * digest against a fixed table of accepted sources. size is a cheap length-only pre-check, while
 * identify reads the whole stream, reporting progress and honoring cancellation on each buffer,
 * and returns the matching entry.
 */
package hu.branolio.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Hash-pinned base APK sources, each with its size, SHA-256 and code. */
final class R2BaseSources218 {
    /**
     * One accepted file: exact length in bytes, lowercase hex SHA-256 and an integer code handed
     * back with the match.
     */
    static final class Source {
        final long bytes;
        final String hash;
        final int code;
        Source(long b, String h, int c) { bytes = b; hash = h; code = c; }
    }
    static final Source[] SOURCES = {
        new Source(4202146387L, "483e5e5ac3e79525fc01eec8f8c90c38881153abc71d8d15df34916a43f36071", 293),
        new Source(4202007123L, "5b66eb539ed89d1d454f324078622d7be9032870bf081c89a90b6f4c8ef0be92", 290),
        new Source(4201998931L, "9494a22abe26d6e10814a6d42644d50ff8bbfcd9281771315a6aa89b8c73c3e3", 290),
        new Source(4201998931L, "0de686384031fad68ebacc6486f04ca4ff01b06de08c4f4e9431ef4ca3b5793d", 290),
        new Source(4202035795L, "701790cff85ae137310ad6b80fe631ffd1b981646bc83fd70082c1cb1f4b5d9a", 291),
        new Source(4202035795L, "c0195233febd0ee875c219f5dc7d90be231b44105d89abe9bd9fc12dd749bae4", 292)
    };

    /**
     * True when any entry has exactly this length; the hash is not checked, so a true result still
     * needs identify.
     */
    static boolean size(long bytes) {
        for (Source source : SOURCES) if (source.bytes == bytes) return true;
        return false;
    }

    static Source identify(InputStream input, R2BaseArchiveStore215.Progress progress, R2BaseArchiveStore215.Cancel cancel) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[1048576];
            long total = 0;
            for (int read; (read = input.read(buffer)) != -1; ) {
                cancel.check();
                total += read;
                // Stops once the stream exceeds 4294967295 bytes, so a far too large input fails
                // early instead of being hashed to the end.
                if (total > 0xffffffffL) throw new IOException("UPDATE_BASE_SIZE");
                digest.update(buffer, 0, read);
                // The first entry's size serves as the progress total whichever entry eventually
                // matches.
                progress.localCopy(total, SOURCES[0].bytes);
            }
            StringBuilder out = new StringBuilder();
            for (byte value : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            // Length and digest must both match; the third and fourth entries share a length and
            // differ only by hash.
            for (Source source : SOURCES) if (source.bytes == total && source.hash.equals(out.toString())) return source;
            throw new IOException("UPDATE_BASE_WRONG_APK");
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("UPDATE_BASE_HASH", error);
        }
    }

    private R2BaseSources218() {}
}
