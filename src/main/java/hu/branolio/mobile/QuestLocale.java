/*
 * Loads quest text tables from bundled JSON assets and uses them to resolve locale tokens in quest
 * strings. The constructor reads one base table, either the English file or the default file. For
 * the default file it also reads a supplementary file whose LC and LS entries are copied over the
 * base. Whether all of this succeeded is kept in available. expand hands token replacement to
 * R2LocaleTokens with a lookup into the loaded categories and records in complete whether every
 * token was resolved.
 */
package hu.branolio.mobile;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONObject;

/** Loads bundled quest text tables and expands locale tokens with them. */
final class QuestLocale {
    private JSONObject data = new JSONObject();
    final boolean available;
    /**
     * Tracks the outcome of the latest expand call; it starts from the load result and is then
     * overwritten by each expansion.
     */
    boolean complete = true;
    QuestLocale(AssetManager manager, boolean english) {
        boolean ready = true;
        try {
            data = read(manager, english ? "locale/quest-en-v222.json" : "locale/quest.json");
            // The English table has no supplementary pack, so an empty object is used and nothing
            // is overridden.
            JSONObject legacy = english ? new JSONObject() : read(manager, "locale/quest-v122.json");
            // Entries from the supplementary pack override those of the base pack.
            for (String category : new String[]{"LC", "LS"}) {
                JSONObject preferred = legacy.optJSONObject(category);
                JSONObject base = data.optJSONObject(category);
                // Ensures both categories exist in data, so lookups later find a bucket even when
                // the base file lacks one.
                if (base == null) {
                    base = new JSONObject();
                    data.put(category, base);
                }
                if (preferred != null) {
                    for (Iterator<String> keys = preferred.keys(); keys.hasNext();) {
                        String key = keys.next();
                        base.put(key, preferred.getString(key));
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure, such as a missing asset, bad JSON or a non-string value, leaves the
            // whole locale unavailable rather than partly loaded.
            ready = false;
        }
        available = ready;
        complete = ready;
    }
    QuestLocale(AssetManager manager) { this(manager, false); }

    private static JSONObject read(AssetManager manager, String path) throws Exception {
        try (InputStream in = R2MobileUpdate.open(manager, path);
            ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                // Caps each asset at 8 MiB before decoding, so an oversized file fails the load
                // instead of growing the buffer without bound.
                if (out.size() + n > 8 * 1024 * 1024) throw new IOException("Locale data too large");
                out.write(buffer, 0, n);
            }
            return new JSONObject(out.toString("UTF-8"));
        }
    }

    String expand(String raw) {
        // While nothing is loaded, callers get a fixed Hungarian placeholder and complete is
        // cleared so they can tell the text is not final.
        if (!available) { complete = false; return "A szöveg betöltése folyamatban…" ; }
        R2LocaleTokens.Result result = R2LocaleTokens.expand(raw, (category, key) -> {
            JSONObject bucket = data.optJSONObject(category);
            // optString with a null fallback returns null for a missing key, letting the expander
            // tell a missing entry from an empty one.
            return bucket == null ? null : bucket.optString(key, null);
        });
        complete = result.complete;
        return result.text;
    }
}
