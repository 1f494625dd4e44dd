/*
 * Resolves item IDs to display names, icon keys and kinds, attaches per-item JSON facts, builds
 * Hungarian tooltip text and decodes icons into a byte-bounded bitmap cache. resolve() queues a
 * task on one background thread that skips IDs already known, tries two icon overlay tables and
 * then two TSV catalogues, and gives placeholders to any IDs still unmatched. It then runs
 * resolveInfo() to attach facts before publishing everything into the items map under this
 * object's monitor and running the caller's callback on that worker thread. describe() and
 * unresolvedSocketItems() read only published items, and item() returns an uncached loading
 * placeholder for unknown IDs. Data files are loaded lazily into fields on first need, and close()
 * stops the worker and clears the bitmap cache.
 */
package hu.branolio.mobile;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

final class ItemCatalog {
    /**
     * name, icon and type never change; info is filled by resolveInfo() before the item is put
     * into the items map, so only the placeholders made by item() carry a null info.
     */
    static final class Item {
        final String name, icon, type;
        JSONObject info;

        Item(String name, String icon, String type) {
            this.name = name;
            this.icon = icon;
            this.type = type;
        }
    }

    private final AssetManager assets;
    private final Map<Integer, Item> items = new HashMap<>();
    /**
     * The budget is counted in bytes through getByteCount(); for example a 32×32 ARGB_8888 icon
     * takes 4096 bytes, so about 1024 such icons fit before the least recently used ones are
     * evicted.
     */
    private final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * One thread runs the resolve tasks one at a time in submission order, so the icon overlay
     * fields written inside those tasks are only ever touched by that thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Shards are keyed by id / 1000, and a shard that failed to load is stored as an empty object,
     * so its file is not read again.
     */
    private final Map<Integer, JSONObject> shards = new HashMap<>();
    private JSONObject latestDisplayFacts;
    private JSONObject displayOverlay;
    private JSONObject additionalDisplayFacts;
    private JSONObject bonusLabels;
    private R2PcEquipmentCatalogue equipment;
    /**
     * Set before the load is attempted, so a failed read or parse leaves equipment null for good
     * instead of retrying on each resolve.
     */
    private boolean equipmentTried;
    private R2ItemIconOverlay latestIconOverlay;
    private R2ItemIconOverlay iconOverlay;

    ItemCatalog(AssetManager assets) {
        this.assets = assets;
    }

    /**
     * Reads a whole asset into memory and parses it as a JSON object; a missing asset, oversized
     * content or bad JSON all give an empty object, so callers can cache the result and lookups
     * simply miss.
     */
    private JSONObject data(String path) {
        try (InputStream source = R2MobileUpdate.open(assets, path);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = source.read(buffer)) > 0) {
                // The size is checked before writing, so the buffer never passes 4 MiB; at
                // 4,190,000 bytes, one more 8192-byte read would exceed 4,194,304 and abort the
                // load.
                if (output.size() + read > 4 * 1024 * 1024) throw new IOException();

                output.write(buffer, 0, read);
            }

            return new JSONObject(output.toString("UTF-8"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Earlier sources win: three flat files are checked by exact key, then the shard for this ID
     * by exact key, then ranged entries in that shard; each file is loaded once and kept in its
     * field.
     */
    private JSONObject info(int id) {
        if (latestDisplayFacts == null) latestDisplayFacts = data("items/info-v110.json");
        JSONObject exact = latestDisplayFacts.optJSONObject(Integer.toString(id));
        if (exact != null) return exact;

        if (displayOverlay == null) displayOverlay = data("items/info-v062.json");
        exact = displayOverlay.optJSONObject(Integer.toString(id));
        if (exact != null) return exact;

        if (additionalDisplayFacts == null) {
            additionalDisplayFacts = data("items/info-v104.json");
        }
        exact = additionalDisplayFacts.optJSONObject(Integer.toString(id));
        if (exact != null) return exact;

        // For example id 27005 gives shard 27 and the asset "items/info/27.json".
        int shardId = id / 1000;
        JSONObject shard = shards.get(shardId);
        if (shard == null) {
            shard = data("items/info/" + shardId + ".json");
            shards.put(shardId, shard);
        }
        exact = shard.optJSONObject(Integer.toString(id));
        if (exact != null) return exact;

        // An entry may cover a range of IDs starting at its own key.
        for (Iterator<String> keys = shard.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                int first = Integer.parseInt(key);
                JSONObject range = shard.optJSONObject(key);
                // An entry keyed 27000 with range 9 covers 27000 through 27009, so id 27005
                // matches because 5 ≤ 9; entries without a "range" value get 0 and cover only
                // their own key. With overlapping ranges, the first match in key iteration order
                // is returned.
                if (first <= id
                        && range != null
                        && id - first <= range.optInt("range")) return range;
            } catch (NumberFormatException ignored) {
                // Skip non-numeric keys.
            }
        }

        // Returning an empty object rather than null means every resolved item ends up with
        // non-null info.
        return new JSONObject();
    }

    /**
     * Synchronized because it fills the shared lazy fields and the shard map; the items it updates
     * are not yet in the items map, so no reader sees them half filled.
     */
    private synchronized void resolveInfo(Map<Integer, Item> resolved) {
        if (bonusLabels == null) bonusLabels = data("items/info/bonus-labels-v163.json");
        // The equipment restriction table is loaded once, on first use.
        if (!equipmentTried) {
            equipmentTried = true;
            try (InputStream input = R2MobileUpdate.open(assets, "items/equipment-v090.tsv");
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    // The equipment table has its own cap of 2 MiB, half the JSON limit.
                    if (output.size() + read > 2 * 1024 * 1024) {
                        throw new IOException("Equipment facts extent");
                    }

                    output.write(buffer, 0, read);
                }
                equipment = new R2PcEquipmentCatalogue(output.toString("UTF-8"));
            } catch (Exception ignored) {
                equipment = null;
            }
        }

        // Placeholder items for unmatched IDs get info too, which is usually the empty object.
        for (Map.Entry<Integer, Item> entry : resolved.entrySet())
            entry.getValue().info = info(entry.getKey());
    }

    /**
     * Turns an apply code and value into one tooltip line: codes 200 and 201 are formatted
     * directly, and others use the label table, with a Hungarian fallback line showing the raw
     * code and value when no label exists.
     */
    private String bonus(int apply, long value) {
        // Booster applies show only the part below 1000, unless that part is not positive.
        if (apply == 200 || apply == 201) {
            long display = value % 1000;
            // For example 2015 shows as 15, while 3000 gives 0 and so shows as 3000; a negative
            // value such as -5 keeps its remainder -5, which is not positive, so it also shows
            // whole.
            if (display <= 0) display = value;
            return (apply == 200 ? "Boost +" : "Booster +") + display;
        }

        String label = bonusLabels == null ? null : bonusLabels.optString(Integer.toString(apply), null);
        if (label == null || label.isEmpty()) return "Ismeretlen bónusz (" + apply + "): " + value;

        // Keeps only the text before the first tab, puts the value with Hungarian digit grouping
        // into every printf-style placeholder (quoted so the replacement is taken literally),
        // turns %% into %, and removes |c sequences with eight hex digits and |r markers; a label
        // "HP +%d" with value 500 gives "HP +500".
        return label.split("\\t", 2)[0].trim()
                .replaceAll("%[-+0-9.]*[sdiuf]",
                        Matcher.quoteReplacement(
                                NumberFormat.getIntegerInstance(new Locale("hu", "HU")).format(value)))
                .replace("%%", "%")
                .replaceAll("\\|c[0-9a-fA-F]{8}", "")
                .replace("|r", "");
    }

    /**
     * Lists the socket item IDs of this item that are not yet resolved, so the caller can resolve
     * them before describe() prints their names; it is empty when the item itself is unresolved
     * (null info), has no sockets or has a type and sub rejected by metinOwner().
     */
    synchronized Set<Integer> unresolvedSocketItems(int id, JSONObject item) {
        Set<Integer> pending = new HashSet<>();
        JSONObject metadata = item(id).info;
        JSONArray sockets = item.optJSONArray("sockets");
        if (metadata == null
                || sockets == null
                || !R2PcTooltipPolicy.metinOwner(
                        metadata.optInt("type"), metadata.optInt("sub"))) return pending;

        // Only the first SOCKETS entries are looked at, even if the JSON array is longer.
        int slots = Math.min(R2PcTooltipPolicy.SOCKETS, sockets.length());
        for (int i = 0; i < slots; i++) {
            long value = sockets.optLong(i);
            if (!R2PcTooltipPolicy.reference(value)) continue;

            int socket = (int) value;
            if (!ready(socket)) pending.add(socket);
        }

        return pending;
    }

    /**
     * When the value is not a reference, or refers to an item without info, type 0 and sub -1 are
     * passed so the policy decides from the value alone.
     */
    private int socketKind(long value) {
        JSONObject metadata = R2PcTooltipPolicy.reference(value) ? item((int) value).info : null;
        return R2PcTooltipPolicy.socketKind(value,
                metadata == null ? 0 : metadata.optInt("type"),
                metadata == null ? -1 : metadata.optInt("sub", -1));
    }

    private void appendSockets(StringBuilder description, JSONObject metadata, JSONObject item) {
        JSONArray sockets = item.optJSONArray("sockets");
        if (metadata == null
                || sockets == null
                || !R2PcTooltipPolicy.metinOwner(
                        metadata.optInt("type"), metadata.optInt("sub"))) return;

        int slots = Math.min(R2PcTooltipPolicy.SOCKETS, sockets.length());
        boolean visible = false;
        // First pass: the section is shown only if some slot holds a value above 2 with a non-zero
        // kind, so items whose sockets are all empty get no socket heading.
        for (int i = 0; i < slots && !visible; i++) {
            long value = sockets.optLong(i);
            visible = value > 2 && socketKind(value) != 0;
        }
        if (!visible) return;

        description.append("\nFoglalatok\n");
        for (int i = 0; i < slots; i++) {
            long value = sockets.optLong(i);
            int kind = socketKind(value);
            if (kind == 0) continue;

            // Slots are numbered from 1, and any kind other than 1 is printed as the second (gold)
            // label.
            description.append(i + 1).append(". foglalat · ")
                    .append(kind == 1 ? "ezüst" : "arany")
                    .append(": ");
            if (value <= 2) {
                description.append("Üres\n");
                continue;
            }

            // If the socket item has not been resolved, this is a placeholder whose name is the
            // loading label and whose info is null, so no bonus line follows.
            Item socket = item((int) value);
            description.append(socket.name).append('\n');
            if (value == R2PcTooltipPolicy.ERROR_METIN) {
                description.append("Nem ad bónuszt.\n");
                continue;
            }

            JSONArray applies =
                    socket.info == null ? null : socket.info.optJSONArray("applies");
            JSONArray first = applies == null ? null : applies.optJSONArray(0);
            // Only the first apply of the socket item is shown, and only if its code is positive
            // and its value non-zero.
            if (first == null || first.optInt(0) <= 0 || first.optLong(1) == 0) continue;

            description.append(bonus(first.optInt(0), first.optLong(1))).append('\n');
        }
    }

    /**
     * Builds the tooltip in fixed order: header, description, requirements, attack or defence,
     * consumable text, blend preview, applies, either the inventory profile or the item's own
     * attributes, wearer rules, sockets and count. Unresolved IDs have null metadata, so most
     * sections drop out.
     */
    synchronized String describe(int id, JSONObject item) {
        JSONObject metadata = item(id).info;
        StringBuilder description = new StringBuilder();
        R2InventoryEffectProfiles.Profile inventoryProfile = R2InventoryEffectProfiles.find(id);
        // IDs 71304 through 71331 inclusive get a warning header and can show the time-limit note
        // below.
        boolean draftConsumable = id >= 71304 && id <= 71331;

        if (inventoryProfile != null) description.append("PC-kliens hatásprofilja\n");
        else if (draftConsumable) {
            description.append("Nem ellenőrizhető PC-hatásprofil. Az alábbi értékek csak ")
                    .append("a gyorsítótárazott tárgyprotó adatai.\n\n");
        }

        if (metadata != null) {
            if (inventoryProfile == null) {
                // Two-character backslash-n sequences in the stored text become real line breaks.
                String text = metadata.optString("description").replace("\\n", "\n");
                if (!text.isEmpty()) {
                    description.append(text).append("\n\n");
                }
            }

            JSONArray limits = metadata.optJSONArray("limits");
            if (limits != null) {
                String[] names = {
                    "", "Szükséges szint", "Szükséges erő", "Szükséges ügyesség",
                    "Szükséges intelligencia", "Szükséges életerő"
                };
                for (int i = 0; i < limits.length(); i++) {
                    JSONArray limit = limits.optJSONArray(i);
                    // Each limit is a [type, value] pair; entries with a type or value that is not
                    // positive are skipped, which is why slot 0 of names is never printed.
                    if (limit == null || limit.optInt(0) <= 0 || limit.optInt(1) <= 0) continue;

                    int type = limit.optInt(0);
                    // Limit type 7 is a time limit, not a character requirement.
                    if (type < names.length) {
                        description.append(names[type]).append(": ")
                                .append(limit.optLong(1)).append('\n');
                    } else if (draftConsumable && type == 7) {
                        description.append("A protó időkorlátot tartalmaz; a lejáratot ")
                                .append("a szerver ellenőrzi.\n");
                    }
                }
            }

            JSONArray values = metadata.optJSONArray("values");
            if (values != null && values.length() == 6 && metadata.optInt("type") == 1) {
                // Weapons (type 1) show values[3]+values[5] to values[4]+values[5]; with values
                // [0,0,0,10,14,3] that is 13–17, and the magic range uses values[1] and values[2]
                // with the same values[5] added.
                description.append("Támadóérték: ")
                        .append(values.optLong(3) + values.optLong(5)).append('–')
                        .append(values.optLong(4) + values.optLong(5)).append('\n');
                long magicMinimum = values.optLong(1);
                long magicMaximum = values.optLong(2);
                if (magicMinimum > 0 || magicMaximum > 0) {
                    description.append("Mágikus támadóérték: ")
                            .append(magicMinimum + values.optLong(5)).append('–')
                            .append(magicMaximum + values.optLong(5)).append('\n');
                }
            }
            if (values != null && values.length() == 6 && metadata.optInt("type") == 2) {
                long defence = values.optLong(1);
                if (defence > 0) {
                    // Armour (type 2) adds twice values[5] to the base; defence 20 with values[5]
                    // of 4 shows 28.
                    description.append("Védelem: ")
                            .append(defence + values.optLong(5) * 2).append('\n');
                }

                long[] wearValues = new long[6];
                for (int i = 0; i < 6; i++) wearValues[i] = values.optLong(i);
                long magicDefence = R2PcTooltipPolicy.magicDefence(2, wearValues);
                if (magicDefence > 0) {
                    description.append("Mágikus védelem: ").append(magicDefence).append('\n');
                }
            }

            // Runs for every non-profile item with six values whatever its type, so the helper
            // decides whether any consumable text applies.
            if (inventoryProfile == null && values != null && values.length() == 6) {
                long[] consumableValues = new long[6];
                for (int i = 0; i < 6; i++) consumableValues[i] = values.optLong(i);
                description.append(R2ConsumableTooltipV193.describe(metadata.optInt("type"),
                        metadata.optInt("sub"), consumableValues));
            }

            if (inventoryProfile == null
                    && metadata.optInt("type") == 27) {
                JSONArray sockets = item.optJSONArray("sockets");
                // Fewer than three sockets passes null, leaving blend() to decide whether anything
                // can be shown.
                long[] drafts = sockets == null || sockets.length() < 3 ? null
                        : new long[]{sockets.optLong(0), sockets.optLong(1), sockets.optLong(2)};
                // The result is read by index: [0] apply code, [1] and [2] the value range, [3]
                // and [4] the duration range, and [5] non-zero to add the preview heading.
                long[] blend = R2ConsumableTooltipV193.blend(id, drafts);
                if (blend == null) {
                    description.append("Az ital pontos hatása még nem ismert a kapott tárgyadatokból.\n");
                } else {
                    if (blend[5] != 0) {
                        description.append("PC-s alapérték-előnézet\n");
                    }
                    description.append(bonus((int) blend[0], blend[1]));
                    if (blend[2] != blend[1]) {
                        description.append(" – ").append(bonus((int) blend[0], blend[2]));
                    }
                    description.append('\n');
                    if (blend[3] > 0) {
                        description.append(R2ConsumableTooltipV193.duration(blend[3]));
                        if (blend[4] != blend[3]) {
                            // The second duration drops its "Hatóidő: " prefix so the range reads
                            // as one prefixed span, such as prefix, a, dash, b.
                            description.append(" – ").append(
                                    R2ConsumableTooltipV193.duration(blend[4])
                                            .replace("Hatóidő: ", ""));
                        }
                        description.append('\n');
                    } else {
                        description.append("Nincs időkorlát megadva.\n");
                    }
                }
            }

            if (inventoryProfile == null) {
                JSONArray applies = metadata.optJSONArray("applies");
                if (applies != null) {
                    for (int i = 0; i < applies.length(); i++) {
                        JSONArray apply = applies.optJSONArray(i);
                        if (apply != null && apply.optInt(0) > 0 && apply.optLong(1) != 0) {
                            description.append(bonus(apply.optInt(0), apply.optLong(1))).append('\n');
                        }
                    }
                }
            }
        }

        if (inventoryProfile != null) {
            // The profile's damage goes through its own apply code and its HP through apply code
            // 1, replacing the item's own applies and attributes.
            description.append(bonus(inventoryProfile.apply, inventoryProfile.damage)).append('\n');
            description.append(bonus(1, inventoryProfile.hp)).append("\n\n");
            description.append("A PC-kliens szerint a leltárban tartva aktív. A különböző ")
                    .append("hatások összeadódnak; azonosból csak egy számít.\n")
                    .append("A tényleges szerveres bónuszt ez a tárgyleírás önmagában ")
                    .append("nem igazolja.\n");
        } else {
            JSONArray bonuses = item.optJSONArray("attributes");
            if (bonuses != null && bonuses.length() > 0) {
                boolean first = true;
                for (int i = 0; i < bonuses.length(); i++) {
                    JSONArray value = bonuses.optJSONArray(i);
                    JSONObject typedValue = bonuses.optJSONObject(i);
                    // Attributes may be [type, value] arrays or {"type","value"} objects; anything
                    // else counts as 0 and is skipped.
                    int apply = typedValue == null ? value == null ? 0 : value.optInt(0) : typedValue.optInt("type");
                    long amount = typedValue == null ? value == null ? 0 : value.optLong(1) : typedValue.optLong("value");
                    if (apply > 0 && amount != 0) {
                        // The heading is added only once a printable entry is found, so a list of
                        // zero entries prints nothing.
                        if (first) {
                            description.append("\nTárgybónuszok\n");
                            first = false;
                        }
                        description.append(bonus(apply, amount)).append('\n');
                    }
                }
            }
        }

        if (metadata != null && (metadata.optInt("type") == 1 || metadata.optInt("type") == 2)
                && equipment != null) {
            int jobs = equipment.jobs(id);
            if (jobs >= 0) {
                String[] names = {"Harcos", "Nindzsa", "Sura", "Sámán"};
                description.append("\nViselhető: ");
                boolean first = true;
                for (int i = 0; i < names.length; i++) {
                    // Bits 0 to 3 pick the four class names; jobs 5 (bits 0 and 2) lists the first
                    // and third, 0 prints the "none" text, and a negative value leaves the line
                    // out.
                    if ((jobs & (1 << i)) != 0) {
                        if (!first) description.append(", ");
                        description.append(names[i]);
                        first = false;
                    }
                }
                if (first) description.append("egyik kaszt számára sem");
                description.append('\n');
            }
            R2PcEquipmentCatalogue.Fact fact = equipment.find(id);
            // Both low bits set is tested first, since bit 2 alone means female only and bit 1
            // alone male only; testing a single bit first would hide the both-bits case.
            if (fact != null && (fact.anti & 3) == 3L) {
                description.append("Egyik nem számára sem viselhető.\n");
            } else if (fact != null && (fact.anti & 2L) != 0) {
                description.append("Csak női karaktereknek.\n");
            } else if (fact != null && (fact.anti & 1L) != 0) {
                description.append("Csak férfi karaktereknek.\n");
            }
        }
        // Items with an inventory profile never show sockets.
        if (inventoryProfile == null) appendSockets(description, metadata, item);

        description.append("\nMennyiség: ")
                .append(NumberFormat.getIntegerInstance(new Locale("hu", "HU"))
                        .format(item.optLong("count"))).append(" db");
        // trim() removes the blank lines that sections leave at the start and end.
        return description.toString().trim();
    }

    void close() {
        // Queued resolve tasks are dropped, so their ready callbacks never run; a running task is
        // interrupted but may still finish.
        worker.shutdownNow();
        images.evictAll();
    }

    synchronized Item item(int id) {
        Item item = items.get(id);
        // The placeholder is new on each call and never stored, so it holds null info and ready()
        // stays false.
        return item == null ? new Item("Tárgyadatok betöltése…", "", "") : item;
    }

    synchronized boolean ready(int id) {
        return items.containsKey(id);
    }

    /**
     * The callback runs on the worker thread, even when every ID was already known, so callers
     * that touch views have to hand off to their own thread.
     */
    void resolve(Set<Integer> ids, Runnable ready) {
        worker.execute(() -> {
            Set<Integer> missing = new HashSet<>(ids);
            synchronized (this) {
                // The known IDs are removed under the lock, which is then released so that slow
                // asset reads do not block describe() or item().
                missing.removeAll(items.keySet());
            }

            Map<Integer, Item> resolved = new HashMap<>();
            try {
                // If opening or reading the overlay throws, the field stays null and the load is
                // tried again by the next task.
                if (latestIconOverlay == null) {
                    latestIconOverlay = R2ItemIconOverlay.read(
                            R2MobileUpdate.open(assets, "items/icons-v110-0.tsv"));
                }
                // Iterates over a copy because matched IDs are removed from missing inside the
                // loop.
                for (int id : new HashSet<>(missing)) {
                    R2ItemIconOverlay.Entry entry = latestIconOverlay.find(id);
                    if (entry != null) {
                        missing.remove(id);
                        resolved.put(id, new Item(entry.name, entry.icon, entry.kind));
                    }
                }
            } catch (Exception ignored) {
                // Fall back to the next source.
            }
            try {
                if (iconOverlay == null) {
                    iconOverlay = R2ItemIconOverlay.read(
                            R2MobileUpdate.open(assets, "items/icons-v104.tsv"));
                }
                for (int id : new HashSet<>(missing)) {
                    R2ItemIconOverlay.Entry entry = iconOverlay.find(id);
                    if (entry != null) {
                        missing.remove(id);
                        resolved.put(id, new Item(entry.name, entry.icon, entry.kind));
                    }
                }
            } catch (Exception ignored) {
                // Fall back to the TSV catalogues.
            }

            // Scan the TSV catalogues only while some IDs are still unresolved.
            String[] sources = {"items/catalog-v062.tsv", "items/catalog.tsv"};
            for (String source : sources) {
                // A later catalogue is opened only if the earlier ones left some IDs unresolved.
                if (missing.isEmpty()) break;

                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(R2MobileUpdate.open(assets, source), "UTF-8"),
                        32 * 1024)) {
                    String line;
                    while ((line = reader.readLine()) != null && !missing.isEmpty()) {
                        int tab = line.indexOf('\t');
                        // Skips lines with no tab or an empty first column.
                        if (tab < 1) continue;

                        int id;
                        try {
                            id = Integer.parseInt(line.substring(0, tab));
                        } catch (Exception ignored) {
                            continue;
                        }
                        // The first line for an ID with at least three columns is used, and later
                        // lines for it are skipped. A shorter line puts the ID back in the missing
                        // set, so later lines, later sources or the placeholder still cover it.
                        if (!missing.remove(id)) continue;

                        // The -1 limit keeps trailing empty columns, so "5\tName\t" gives three
                        // columns with an empty icon.
                        String[] columns = line.split("\t", -1);
                        if (columns.length >= 3) {
                            resolved.put(id, new Item(columns[1], columns[2],
                                    columns.length >= 4 ? columns[3] : ""));
                        } else missing.add(id);
                    }
                } catch (Exception ignored) {
                    // Keep what earlier sources already resolved.
                }
            }
            // Unmatched IDs are stored with a Hungarian "missing data" name, so they count as
            // ready and are not looked up again.
            for (int id : missing)
                resolved.put(id, new Item("Hiányzó magyar tárgyadat", "", ""));

            // Info is attached before publishing, so describe() never sees a published item
            // without its facts.
            resolveInfo(resolved);
            synchronized (this) {
                items.putAll(resolved);
            }
            ready.run();
        });
    }

    /**
     * Not synchronized; it depends only on the item's immutable icon key and on LruCache, which
     * does its own locking. Items sharing an icon key share one cached bitmap.
     */
    Bitmap icon(Item item) {
        if (item.icon.isEmpty()) return null;

        Bitmap cached = images.get(item.icon);
        if (cached != null) return cached;

        int[] pixels = ClientNative.icon(assets, item.icon);
        // The native result is [width, height, pixels…], so a 32×32 icon must be exactly 1026
        // ints; any other shape gives null and nothing is cached.
        if (pixels == null || pixels.length < 3 || pixels[0] <= 0 || pixels[1] <= 0
                || pixels.length != 2 + pixels[0] * pixels[1]) return null;

        // Offset 2 skips the size header, and the stride equals the width because rows are packed.
        Bitmap bitmap = Bitmap.createBitmap(pixels, 2, pixels[0], pixels[0], pixels[1],
                Bitmap.Config.ARGB_8888);
        images.put(item.icon, bitmap);
        return bitmap;
    }
}
