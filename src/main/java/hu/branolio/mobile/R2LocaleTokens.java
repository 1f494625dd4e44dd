/*
 * Expands [LC;n] and [LS;n] tokens by asking a Lookup for each token's category and numeric key.
 * It reports whether the result is complete. Oversized input, more than 512 tokens, a missing text
 * or output past 256 KiB each return an empty, incomplete Result rather than partial text.
 */
package hu.branolio.mobile;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces the [LC;n] and [LS;n] locale tokens with their texts. Bounded like R2QuestNameTokens:
 * a failure yields an empty, incomplete result, and a token left over marks the text incomplete.
 */
final class R2LocaleTokens {
    interface Lookup { String text(String category, String key); }
    static final class Result {
        final String text; final boolean complete;
        Result(String text, boolean complete) { this.text = text; this.complete = complete; }
    }

    /**
     * Keys have one to seven digits. A form such as [LC;] or an eight-digit key is not replaced;
     * it stays in the text, where REMAINING marks the result incomplete.
     */
    private static final Pattern TOKEN = Pattern.compile("\\[(LC|LS);([0-9]{1,7})\\]");
    private static final Pattern REMAINING = Pattern.compile("\\[(?:LC|LS);");
    private static final int LIMIT = 256 * 1024, MAX_TOKENS = 512;

    private R2LocaleTokens() {}

    static Result expand(String raw, Lookup lookup) {
        if (raw == null || raw.length() > LIMIT || lookup == null) return new Result("", false);
        Matcher matcher = TOKEN.matcher(raw);
        StringBuffer expanded = new StringBuffer();
        int count = 0;
        while (matcher.find()) {
            if (++count > MAX_TOKENS) return new Result("", false);
            String text = lookup.text(matcher.group(1), matcher.group(2));
            if (text == null) return new Result("", false);
            // quoteReplacement makes any $ or backslash in the looked-up text literal, not a group
            // reference.
            matcher.appendReplacement(expanded, Matcher.quoteReplacement(text));
            if (expanded.length() > LIMIT) return new Result("", false);
        }
        matcher.appendTail(expanded);
        String result = expanded.toString();
        // Replacements are not scanned again, so a looked-up text that itself contains [LC; or
        // [LS; makes the result incomplete.
        return new Result(result, result.length() <= LIMIT && !REMAINING.matcher(result).find());
    }
}
