/*
 * Parses a tab-separated item icon table into an id-keyed map that keeps row order. read drains a
 * stream into memory under a size cap, decodes it as strict UTF-8 and passes the text to the
 * constructor. The constructor validates each row and throws IOException on the first bad one, so
 * an instance exists only for a fully valid, non-empty table. find and entries then give read-only
 * access.
 */
package hu.branolio.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Bounded item icon table read from tab-separated rows. */
final class R2ItemIconOverlay {
    /**
     * Serves as the character limit on text and as the byte limit in read; a UTF-8 character is at
     * least one byte, so staying under the byte cap also keeps the decoded text under the
     * character cap.
     */
    static final int MAX_CHARS = 2 * 1024 * 1024;
    static final int MAX_ROWS = 5000;
    private final Map<Integer, Entry> rows = new LinkedHashMap<>();

    R2ItemIconOverlay(String text) throws IOException {
        if (text == null || text.length() > MAX_CHARS) throw new IOException("Item icon table extent");
        // Splitting with limit -1 keeps trailing empty lines, which are then skipped. CRLF endings
        // are accepted by dropping one trailing carriage return.
        for (String line : text.split("\n", -1)) {
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            if (line.isEmpty()) continue;
            String[] cells = line.split("\t", -1);
            // Cells are id, name, kind, icon path and size. The row count is checked before
            // parsing, so a 5001st row fails even if it is valid. The digit-only patterns exclude
            // signs, but long digit runs can still overflow int, and the catch below reports that
            // overflow.
            if (rows.size() >= MAX_ROWS || cells.length != 5 || !cells[0].matches("[0-9]+") || !cells[4].matches("[0-9]+"))
                throw new IOException("Invalid item icon table row");
            int id;
            int size;
            try {
                id = Integer.parseInt(cells[0]);
                size = Integer.parseInt(cells[4]);
            } catch (NumberFormatException exception) {
                throw new IOException("Invalid item icon id", exception);
            }
            // Id 0 and sizes outside 1 to 3 are rejected. Name is limited to 100 characters and
            // kind to 40. The icon must be a v104 or v110 path with a 64-hex-digit file name, and
            // a repeated id fails the whole table.
            if (id < 1 || size < 1 || size > 3 || !text(cells[1], 100) || !text(cells[2], 40)
                    || !cells[3].matches("items/icons/v(104|110)/[a-f0-9]{64}\\.(tga|png|dds|jpg|jpeg)")
                    || rows.containsKey(id)) {
                throw new IOException("Invalid item icon table row");
            }
            rows.put(id, new Entry(id, cells[1], cells[2], cells[3], size));
        }
        if (rows.isEmpty()) throw new IOException("Empty item icon table");
    }

    static final class Entry {
        final int id;
        final String name;
        final String kind;
        final String icon;
        final int size;

        Entry(int id, String name, String kind, String icon, int size) {
            this.id = id;
            this.name = name;
            this.kind = kind;
            this.icon = icon;
            this.size = size;
        }
    }

    Entry find(long itemId) {
        // Ids that are non-positive or above Integer.MAX_VALUE cannot be keys, so they return null
        // before the int cast could wrap.
        if (itemId <= 0L || itemId > Integer.MAX_VALUE) return null;
        return rows.get((int) itemId);
    }
    Collection<Entry> entries() {
        return Collections.unmodifiableCollection(rows.values());
    }
    /**
     * Rejects blank strings, strings longer than the limit and any ISO control character,
     * including tab and newline.
     */
    private static boolean text(String value, int limit) {
        if (value.trim().isEmpty() || value.length() > limit) return false;
        for (int index = 0; index < value.length(); index++) if (Character.isISOControl(value.charAt(index))) return false;
        return true;
    }

    static R2ItemIconOverlay read(InputStream input) throws IOException {
        if (input == null) throw new IOException("Missing item icon stream");
        // Because input is listed as a resource, the caller's stream is closed here on success or
        // failure.
        try (input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = input.read(chunk)) != -1) {
                // The bound is checked before writing, so the buffer never grows past MAX_CHARS
                // bytes.
                if (out.size() + read > MAX_CHARS) throw new IOException("Item icon byte bound");
                out.write(chunk, 0, read);
            }
            // REPORT makes malformed bytes throw CharacterCodingException, which is an
            // IOException, instead of letting them pass as replacement characters.
            String text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(out.toByteArray())).toString();
            return new R2ItemIconOverlay(text);
        }
    }
}
