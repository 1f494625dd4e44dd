/*
 * Turns a raw quest dialogue string into readable text plus one kind of response: a QUESTION
 * choice list, or a NEXT, DONE or INPUT marker. parse walks the string tag by tag and copies the
 * text between tags. It clears supported on an unknown tag, an unterminated bracket, a second
 * QUESTION, a bad choice or image, or more than one response kind. Unsupported scripts keep their
 * text but lose their choices. closeAnswer then derives the answer that ends the dialogue, and
 * insertImage validates INSERT_IMAGE tags into QuestImage records.
 */
package hu.branolio.mobile;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Bounded parser for quest dialogue tags. It keeps the readable text, the
 * QUESTION choices, item images and the NEXT, DONE and INPUT markers; any
 * unknown or malformed tag marks the script as unsupported.
 */
final class QuestScript {
    static final class QuestImage {
        final int item; final String title; final String description;
        QuestImage(int item, String title, String description) { this.item = item; this.title = title; this.description = description; }
    }
    String text = "";
    final List<String> choices = new ArrayList<>();
    final List<QuestImage> images = new ArrayList<>();
    /**
     * supported starts true and is only ever set to false, so one bad tag anywhere marks the whole
     * script.
     */
    boolean next, done, input, supported = true;

    static QuestScript parse(String raw) {
        QuestScript r = new QuestScript();
        // Null or very long input (over 256K chars) is rejected before any scanning.
        if (raw == null || raw.length() > 256 * 1024) { r.supported = false; return r; }
        StringBuilder out = new StringBuilder();
        int questions = 0;
        int pos = 0, length = raw.length();
        while (pos < length) {
            int open = raw.indexOf('[', pos);
            // With no further '[' the remainder is plain text and the loop ends.
            if (open < 0) { out.append(raw.substring(pos)); break; }
            out.append(raw, pos, open);
            int close = raw.indexOf(']', open);
            // An unterminated bracket stops parsing; the text gathered before it is still kept.
            if (close < 0) { r.supported = false; break; }
            String inner = raw.substring(open + 1, close).trim();
            int space = inner.indexOf(' ');
            // The tag name is everything before the first space; for example "[QUESTION
            // 1;Yes|2;No]" gives name QUESTION and args "1;Yes|2;No".
            String name = space < 0 ? inner : inner.substring(0, space);
            String args = space < 0 ? "" : inner.substring(space + 1);
            pos = close + 1;
            if (name.equals("ENTER")) out.append('\n');
            else if (name.equals("CLEAR") || name.equals("CLEARTEXT") || name.equals("CLEAR_TEXT")) {
                // Clearing resets text, choices and images but not the NEXT/DONE/INPUT flags or
                // the question count.
                out.setLength(0); r.choices.clear(); r.images.clear();
            }
            else if (name.equals("LETTER")) {
                // Only fields whose key is "value" are copied into the text; other LETTER fields
                // are dropped.
                for (String field : args.split("\\|")) {
                    int separator = field.indexOf(';');
                    if (separator >= 0 && field.substring(0, separator).trim().equals("value")) out.append(field.substring(separator + 1));
                }
            } else if (name.equals("QUESTION")) {
                // A second QUESTION marks the script unsupported, but its choices are still read.
                if (++questions > 1) r.supported = false;
                for (String field : args.split("\\|")) {
                    int separator = field.indexOf(';');
                    // separator < 1 rejects both a missing ';' and an empty key. The key itself is
                    // discarded and the answer index is the list position, so "1;Yes|2;No" yields
                    // choices ["Yes","No"].
                    if (separator < 1 || r.choices.size() >= MAX_SAFE_CHOICES) { r.supported = false; break; }
                    r.choices.add(field.substring(separator + 1).trim());
                }
            } else if (name.equals("NEXT")) {
                r.next = true;
            } else if (name.equals("DONE")) {
                r.done = true;
            } else if (name.equals("INPUT")) {
                r.input = true;
            } else if (name.equals("INSERT_IMAGE")) {
                if (!r.insertImage(args)) r.supported = false;
            } else if (!name.equals("WAIT") && !name.equals("DELAY") && !name.equals("/DELAY")
                && !name.equals("COLOR") && !name.equals("/COLOR") && !name.equals("COLOR256")
                && !name.equals("/COLOR256") && !name.equals("WINDOW_SIZE") && !name.equals("TEXT_HORIZONTAL_ALIGN_CENTER")
                && !name.equals("LEFTIMAGE") && !name.equals("TOPIMAGE") && !name.equals("TITLEIMAGE") && !name.equals("IMAGE")) {
                // The layout and colour tags listed above are dropped silently; any other name is
                // unsupported.
                r.supported = false;
            }
        }
        // Counts response kinds; for example a QUESTION together with NEXT gives 2 and marks the
        // script unsupported.
        int kinds = (r.choices.isEmpty() ? 0 : 1) + (r.next ? 1 : 0) + (r.done ? 1 : 0) + (r.input ? 1 : 0);
        if (kinds > 1) r.supported = false;
        // Strip |cAARRGGBB colour prefixes and |r colour resets.
        r.text = out.toString().replaceAll("\\|c[0-9a-fA-F]{8}", "").replace("|r", "").trim();
        // Choices are cleared so a caller cannot answer from a list that came from a rejected
        // script.
        if (!r.supported) r.choices.clear();
        return r;
    }

    static final int NO_CLOSE_ANSWER = -1;
    /**
     * Returns the answer that closes the dialogue: 256 for DONE, or the index of
     * a trailing close/cancel choice; otherwise NO_CLOSE_ANSWER.
     */
    int closeAnswer() {
        // INPUT dialogues never get a close answer, even though input is left out of the count
        // below.
        if (!supported || input) return NO_CLOSE_ANSWER;
        int choiceKinds = (choices.isEmpty() ? 0 : 1) + (next ? 1 : 0) + (done ? 1 : 0);
        if (choiceKinds != 1) return NO_CLOSE_ANSWER;
        // DONE maps to the close answer 256.
        if (done) return 256;
        if (next) return NO_CLOSE_ANSWER;
        // Example: choices ["Igen","Bezárás"] pass these checks and the last label matches, so the
        // result is 1.
        if (choices.size() < 1 || choices.size() > MAX_SAFE_CHOICES) return NO_CLOSE_ANSWER;
        return isExplicitClose(choices.get(choices.size() - 1)) ? choices.size() - 1 : NO_CLOSE_ANSWER;
    }
    static final int MAX_SAFE_CHOICES = 251;
    private boolean insertImage(String args) {
        // A script holds at most 32 images; a 33rd INSERT_IMAGE fails and makes the script
        // unsupported.
        if (images.size() >= 32) return false;
        Map<String, String> values = new HashMap<>();
        // The -1 limit keeps trailing empty fields, so a trailing '|' yields an empty field that
        // fails the separator check.
        for (String field : args.split("\\|", -1)) {
            int separator = field.indexOf(';');
            if (separator <= 0) return false;
            String key = field.substring(0, separator);
            // Unknown keys are rejected, and so are duplicates, because put returns the earlier
            // value for a repeated key.
            if (!Arrays.asList("image_name", "image_type", "idx", "title", "desc", "index", "total").contains(key)
                || values.put(key, field.substring(separator + 1)) != null) return false;
        }
        // Only item images are supported: empty image_name, image_type=item and a numeric idx.
        if (!values.getOrDefault("image_name", "").isEmpty() || !values.getOrDefault("image_type", "").equals("item")) return false;
        String idx = values.getOrDefault("idx", "");
        // Up to seven digits are accepted, then the range check rejects values such as "0" or
        // "2000001".
        if (!idx.matches("[0-9]{1,7}")) return false;
        int itemId;
        try { itemId = Integer.parseInt(idx); } catch (NumberFormatException e) { return false; }
        if (itemId < 1 || itemId > 2_000_000) return false;
        String title = values.getOrDefault("title", "");
        String description = values.getOrDefault("desc", "");
        if (title.length() > 512 || description.length() > 2048) return false;
        for (String order : new String[]{"index", "total"}) {
            // index and total are optional, but when present they must be one to four digits; they
            // are not stored.
            if (values.containsKey(order) && !values.get(order).matches("[0-9]{1,4}")) return false;
        }
        images.add(new QuestImage(itemId, title, description));
        return true;
    }

    private static boolean isExplicitClose(String label) {
        if (label == null) return false;
        // NFC makes composed and decomposed accents compare equal; for example "  Mégsem " with a
        // decomposed é becomes "mégsem" and matches.
        String simple = Normalizer.normalize(label, Normalizer.Form.NFC)
            .trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        return simple.equals("bezárás") || simple.equals("mégsem") || simple.equals("mégse")
            || simple.equals("bezár") || simple.equals("close") || simple.equals("cancel");
    }
}
