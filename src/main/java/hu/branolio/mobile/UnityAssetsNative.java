/*
 * Serves item, inventory and quest-text data through static methods, reading tab-separated asset
 * tables via R2MobileUpdate.open and caching each table in a static field once it has been read
 * whole. Item facts come from an ItemCatalog whose entries may not be loaded yet; in that case a
 * method requests the missing entries and returns a not-ready result or a placeholder. Quest text
 * first passes through QuestLocale expansion, then through name-token expansion that looks up mob,
 * skill and item names, and for whole pages through QuestScript parsing. Every public method that
 * touches the cached fields is synchronized on the class, and the remaining helpers hold no state.
 */
package hu.branolio.mobile;

import android.app.Activity;
import android.content.res.AssetManager;
import android.provider.Settings;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UnityAssetsNative {
	/**
	 * Item names keyed by vnum, read from the second column of catalog-v062.tsv; used only after
	 * both icon overlays have no entry.
	 */
	private static Map<Integer, String> displayNames;
	private static ItemCatalog itemCatalog;
	/**
	 * Exact per-vnum sizes from the sixth column of catalog-v062.tsv, limited to 1..3; these win
	 * over the range rules in itemSizes.
	 */
	private static Map<Long, Integer> displaySizes;
	/**
	 * Each element is {first vnum, count, size}, read from details.tsv, with size limited to 1..3.
	 */
	private static List<long[]> itemSizes;
	private static Map<Integer, String> questMobs;
	private static Map<Integer, String> questSkills;
	private static R2QuestItemNames questItems;
	private static R2ItemIconOverlay itemIcons;
	private static R2ItemIconOverlay latestItemIcons;
	/**
	 * Set during name expansion when the paged item-name lookup is still waiting on an id;
	 * questPage clears it before expanding and reports it as "pending".
	 */
	private static boolean questNamesPending;
	private static boolean english222;
	/**
	 * Built lazily with the english222 flag current at the time, and cleared whenever that flag
	 * changes or the locale turns out unavailable.
	 */
	private static QuestLocale questLocale;

	static {
		// Loaded when the class initializes, so the native setup method can be linked before any
		// call.
		System.loadLibrary("r2unity_assets");
	}

	private UnityAssetsNative() { }

	public static native void setup(AssetManager manager, String docsRoot);
	public static synchronized void setDisplayLanguage222(boolean enabled) {
		// The locale is dropped only on an actual change, so repeated calls with the same value
		// keep the loaded locale.
		if (english222 != enabled) {
			english222 = enabled;
			questLocale = null;
		}
	}

	private static R2ItemIconOverlay iconOverlay(AssetManager manager) throws Exception {
		// Cached only after read returns; if opening or parsing throws, the field stays null and
		// the next call tries again.
		if (itemIcons == null) itemIcons = R2ItemIconOverlay.read(R2MobileUpdate.open(manager, "items/icons-v104.tsv"));
		return itemIcons;
	}

	private static R2ItemIconOverlay.Entry iconEntry(AssetManager manager, long vnum) throws Exception {
		// The newer overlay is consulted first, and a vnum absent there falls back to the
		// icons-v104 overlay.
		if (latestItemIcons == null) latestItemIcons = R2ItemIconOverlay.read(R2MobileUpdate.open(manager, "items/icons-v110-0.tsv"));
		R2ItemIconOverlay.Entry entry = latestItemIcons.find(vnum);
		return entry != null ? entry : iconOverlay(manager).find(vnum);
	}

	/**
	 * Parses lines of the form "vnum<TAB>name[<TAB>rest]" into a fresh map; the third split part
	 * is ignored.
	 */
	private static Map<Integer, String> questNames(AssetManager manager, String path) throws Exception {
		Map<Integer, String> values = new HashMap<Integer, String>();
		int chars = 0, lines = 0;
		try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(R2MobileUpdate.open(manager, path), "UTF-8"))) {
			for (String line; (line = reader.readLine()) != null;) {
				// The running totals cap the table at 1,048,576 characters (line breaks excluded)
				// or 20,000 lines, counting skipped lines too.
				if ((chars += line.length()) > 1_048_576 || ++lines > 20_000) throw new Exception("Name table too large");
				String[] parts = line.split("\t", 3);
				// Header, blank or non-numeric lines are skipped rather than rejected.
				if (parts.length < 2 || !parts[0].matches("[0-9]{1,7}")) continue;
				int vnum = Integer.parseInt(parts[0]);
				// A vnum of 0, one above 2,000,000, or one seen twice fails the whole table, so
				// nothing partial is cached by the caller.
				if (vnum < 1 || vnum > 2_000_000 || values.put(vnum, parts[1]) != null) throw new Exception("Invalid name table");
			}
		}
		return values;
	}

	/**
	 * Types "MN" and "SN" map to mob and skill tables; "IN" tries, in order, both icon overlays,
	 * the catalog-v062 names and then the paged catalog reader; any other type yields null.
	 */
	private static String questName(AssetManager manager, String type, int id) throws Exception {
		if (type.equals("MN")) {
			if (questMobs == null) questMobs = questNames(manager, "items/mob-names.tsv");
			return questMobs.get(id);
		}
		if (type.equals("SN")) {
			if (questSkills == null) questSkills = questNames(manager, "skills/unity-names.tsv");
			return questSkills.get(id);
		}
		if (!type.equals("IN")) return null;
		R2ItemIconOverlay.Entry latest = iconEntry(manager, id);
		if (latest != null) return latest.name;
		if (displayNames == null) displayNames = questNames(manager, "items/catalog-v062.tsv");
		if (displayNames.containsKey(id)) return displayNames.get(id);
		if (questItems == null) questItems = new R2QuestItemNames();
		String paged = questItems.name(() -> R2MobileUpdate.open(manager, "items/catalog.tsv"), id);
		// A null name here may only mean the page has not loaded yet, and the flag lets questPage
		// tell that apart from a missing name.
		if (questItems.pending(id)) questNamesPending = true;
		return paged;
	}

	/**
	 * Overlay sizes come first, then exact catalog sizes, then the first matching vnum range, and
	 * finally the default of 1.
	 */
	private static int itemSize(AssetManager manager, long vnum) throws Exception {
		R2ItemIconOverlay.Entry latest = iconEntry(manager, vnum);
		if (latest != null) return latest.size;
		if (itemSizes == null) {
			// Tables are kept only once read whole, so a failed read is tried again on the next call.
			List<long[]> sizes = new ArrayList<>();
			try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(R2MobileUpdate.open(manager, "items/details.tsv"), "UTF-8"))) {
				for (String line; (line = reader.readLine()) != null;) {
					String[] parts = line.split("\t");
					if (parts.length >= 3) {
						// A non-numeric field throws NumberFormatException, which leaves itemSizes
						// null.
						long first = Long.parseLong(parts[0]), count = Long.parseLong(parts[1]);
						int size = Integer.parseInt(parts[2]);
						if (size >= 1 && size <= 3) sizes.add(new long[]{first, count, size});
					}
				}
			}
			itemSizes = sizes;
		}
		if (displaySizes == null) {
			Map<Long, Integer> sizes = new HashMap<Long, Integer>();
			try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(R2MobileUpdate.open(manager, "items/catalog-v062.tsv"), "UTF-8"))) {
				for (String line; (line = reader.readLine()) != null;) {
					String[] parts = line.split("\t");
					if (parts.length == 6) {
						int size = Integer.parseInt(parts[5]);
						if (size >= 1 && size <= 3) sizes.put(Long.parseLong(parts[0]), size);
					}
				}
			}
			displaySizes = sizes;
		}
		// Exact catalog sizes take precedence over the vnum range rules.
		if (displaySizes.containsKey(vnum)) return displaySizes.get(vnum);
		// Ranges are checked in file order; for example, with {1000, 10, 2}, vnum 1005 gives 1005
		// - 1000 = 5 <= 10, so the size is 2.
		for (long[] range : itemSizes) if (vnum >= range[0] && vnum - range[0] <= range[1]) return (int)range[2];
		return 1;
	}

	/**
	 * Expects {"items":[{vnum, window, cell, flags?},…]} and returns one fact object per entry
	 * whose catalog info has type and sub.
	 */
	public static synchronized String inventoryFacts(AssetManager manager, String snapshotJson) throws Exception {
		JSONArray snapshot = new JSONObject(snapshotJson).getJSONArray("items");
		if (snapshot.length() > 4096) throw new Exception("Invalid inventory size");
		if (itemCatalog == null) itemCatalog = new ItemCatalog(manager);
		Set<Integer> missing = new HashSet<>();
		for (int i = 0; i < snapshot.length(); i++) {
			long vnum = snapshot.getJSONObject(i).getLong("vnum");
			// The first pass only collects vnums the catalog has not loaded; vnums outside
			// 1..Integer.MAX_VALUE are neither requested nor reported.
			if (vnum > 0 && vnum <= Integer.MAX_VALUE && !itemCatalog.ready((int)vnum)) missing.add((int)vnum);
		}
		// The empty callback means this call does not wait for a notification; the "ready" flag
		// below tells the caller whether every vnum was loaded beforehand.
		if (!missing.isEmpty()) itemCatalog.resolve(missing, () -> {});
		JSONArray items = new JSONArray();
		for (int i = 0; i < snapshot.length(); i++) {
			JSONObject live = snapshot.getJSONObject(i);
			long vnum = live.getLong("vnum");
			if (vnum < 1 || vnum > Integer.MAX_VALUE) continue;
			JSONObject info = itemCatalog.item((int)vnum).info;
			// Entries without info, or whose info lacks type or sub, are left out of the result
			// rather than failing the call.
			if (info == null || !info.has("type") || !info.has("sub")) continue;
			JSONArray values = info.optJSONArray("values");
			// The fifth value is used only when exactly six values are present; otherwise 0 is
			// passed as value4.
			long value4 = (values != null && values.length() == 6) ? values.optLong(4) : 0;
			items.put(new JSONObject().put("window", live.getInt("window")).put("cell", live.getInt("cell")).put("vnum", vnum).put("type", info.getInt("type")).put("sub", info.getInt("sub")).put("size", itemSize(manager, vnum)).put("mountRace", R2ItemPresentationPolicy.mountRace(new R2ItemPresentationPolicy.Facts(vnum, info.getInt("type"), info.getInt("sub"), value4, live.has("flags"), live.optLong("flags")))));
		}
		return new JSONObject().put("items", items).put("ready", missing.isEmpty()).toString();
	}

	/**
	 * Resolution happens in two stages: first the item itself, then any socket items that the live
	 * JSON refers to; each missing stage returns a fixed placeholder message instead of a
	 * description.
	 */
	public static synchronized String itemDescription(AssetManager manager, int vnum, String liveJson) throws Exception {
		if (vnum < 1 || vnum > 2_000_000) throw new Exception("Invalid item");
		if (itemCatalog == null) itemCatalog = new ItemCatalog(manager);
		if (!itemCatalog.ready(vnum)) {
			itemCatalog.resolve(Collections.singleton(vnum), () -> {});
			return "A tárgyleírás betöltése folyamatban…";
		}
		JSONObject live = new JSONObject(liveJson);
		Set<Integer> missing = itemCatalog.unresolvedSocketItems(vnum, live);
		if (!missing.isEmpty()) {
			itemCatalog.resolve(missing, () -> {});
			return "A tárgyleírás betöltése folyamatban…";
		}
		return itemCatalog.describe(vnum, live);
	}

	/**
	 * Returns "" while the item is still loading, {"ready":true} when its info lacks type or sub,
	 * and otherwise a full fact object including the raw values array.
	 */
	public static synchronized String previewFacts(AssetManager manager, int vnum) throws Exception {
		if (vnum < 1 || vnum > 2_000_000) throw new Exception("Invalid preview item");
		if (itemCatalog == null) itemCatalog = new ItemCatalog(manager);
		if (!itemCatalog.ready(vnum)) {
			itemCatalog.resolve(Collections.singleton(vnum), () -> {});
			return "";
		}
		JSONObject info = itemCatalog.item(vnum).info;
		if (info == null || !info.has("type") || !info.has("sub")) return "{\"ready\":true}";
		JSONArray values = info.optJSONArray("values");
		long value4 = (values != null && values.length() == 6) ? values.optLong(4) : 0;
		// Preview facts have no live item, so flags are passed as absent with value 0.
		return new JSONObject().put("ready", true).put("vnum", vnum).put("type", info.getInt("type")).put("sub", info.getInt("sub")).put("values", values == null ? new JSONArray() : values).put("mountRace", R2ItemPresentationPolicy.previewMountRace(new R2ItemPresentationPolicy.Facts(vnum, info.getInt("type"), info.getInt("sub"), value4, false, 0))).toString();
	}

	public static String rankTitle(long rawRank, String language) {
		return RankPresentation.displayTitle(rawRank, language);
	}

	public static String rankBonuses(long rawRank, String language) {
		return RankPresentation.bonusSummary(rawRank, language);
	}

	public static String skillGrade(int rawSkill, int points) {
		return SkillGradePresentation.badge(rawSkill, points);
	}

	/**
	 * Accepts 2 to 48 hex digits of even length, i.e. 1 to 24 bytes; for example "4142" becomes
	 * bytes 0x41 0x42 and decodes to "AB".
	 */
	public static String decodePlayerHex(String hex) throws Exception {
		if (hex == null || !hex.matches("[0-9A-Fa-f]{2,48}") || hex.length() % 2 != 0) return "";
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		String value;
		try {
			// The strict decoder throws on bad UTF-8 instead of inserting replacement characters,
			// which is what triggers the windows-1250 fallback.
			value = Charset.forName("UTF-8").newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT)
				.decode(ByteBuffer.wrap(bytes)).toString();
		} catch (java.nio.charset.CharacterCodingException notUtf8) {
			value = new String(bytes, Charset.forName("windows-1250"));
		}
		// Any control character in the decoded text makes the whole result empty.
		for (int i = 0; i < value.length(); i++) if (Character.isISOControl(value.charAt(i))) return "";
		return value;
	}

	public static synchronized String questPage(AssetManager manager, String page) throws Exception {
		if (manager == null || page == null || page.length() > 262_144) throw new Exception("Invalid quest page");
		if (questLocale == null) questLocale = new QuestLocale(manager, english222);
		// Reset before expansion so that "pending" reflects only the names of this page.
		questNamesPending = false;
		R2QuestNameTokens.Result named = R2QuestNameTokens.expand(questLocale.expand(page), (type, id) -> questName(manager, type, id));
		QuestScript script = QuestScript.parse(named.text);
		// A page counts as supported only if the script parsed as supported and both the locale
		// and the names expanded completely.
		script.supported &= questLocale.complete && named.complete;
		JSONObject result = new JSONObject();
		result.put("text", script.text).put("supported", script.supported).put("next", script.next).put("done", script.done).put("input", script.input);
		result.put("pending", questNamesPending);
		JSONArray choices = new JSONArray();
		for (String choice : script.choices) choices.put(choice);
		result.put("choices", choices);
		JSONArray images = new JSONArray();
		for (QuestScript.QuestImage image : script.images) images.put(new JSONObject().put("item", image.item).put("title", image.title).put("description", image.description));
		return result.put("images", images).toString();
	}

	/**
	 * Unlike questPage, this method throws an IOException when the locale or the names are
	 * incomplete, instead of returning partial text.
	 */
	public static synchronized String questLabel(AssetManager manager, String label) throws Exception {
		if (manager == null || label == null || label.length() > 8192) throw new Exception("Invalid quest title");
		if (questLocale == null) questLocale = new QuestLocale(manager, english222);
		String localized = questLocale.expand(label);
		if (!questLocale.complete) {
			// Drop an unavailable locale so the next call loads it again.
			if (!questLocale.available) questLocale = null;
			throw new java.io.IOException("Quest locale incomplete");
		}
		questNamesPending = false;
		R2QuestNameTokens.Result named = R2QuestNameTokens.expand(localized, (type, id) -> questName(manager, type, id));
		if (!named.complete) throw new java.io.IOException("Quest title names pending or unavailable");
		// Result is a single line: "A[ENTER]\n\tB" becomes "A" followed by two spaces and "B",
		// because [ENTER] and the whitespace run are each replaced by one space.
		String plain = named.text.replace("[ENTER]", " ").replaceAll("[\\r\\n\\t]+", " ");
		// The length is checked again because name expansion can grow text that passed the
		// 8192-character input check.
		if (plain.length() > 8192) throw new java.io.IOException("Expanded quest title too large");
		return plain;
	}

	public static synchronized String displayText(AssetManager manager, String markup) throws Exception {
		if (manager == null || markup == null || markup.length() > 8192) throw new java.io.IOException("Invalid display text");
		if (questLocale == null) questLocale = new QuestLocale(manager, english222);
		String localized = questLocale.expand(markup);
		if (!questLocale.complete) {
			if (!questLocale.available) questLocale = null;
			throw new java.io.IOException("Display locale pending");
		}
		questNamesPending = false;
		R2QuestNameTokens.Result named = R2QuestNameTokens.expand(localized, (type, id) -> questName(manager, type, id));
		if (!named.complete) throw new java.io.IOException("Display names pending");
		// Keeps [ENTER] as a line break and leaves the other whitespace as it is, unlike
		// questLabel.
		String preserved = named.text.replace("[ENTER]", "\n");
		if (preserved.length() > 8192) throw new java.io.IOException("Expanded display text too large");
		return preserved;
	}

	public static byte[] encode1250(String value) throws Exception {
		Charset cp1250 = Charset.forName("windows-1250");
		// Checking first makes the method throw on characters that getBytes would otherwise
		// replace silently.
		if (value == null || !cp1250.newEncoder().canEncode(value)) throw new Exception("Unsupported characters");
		return value.getBytes(cp1250);
	}
	/**
	 * Returns the 64 lowercase hex characters of SHA-256("package:ANDROID_ID") as ASCII bytes, so
	 * the token is stable for this package on this device.
	 */
	public static byte[] deviceToken(Activity activity) throws Exception {
		String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId == null) throw new Exception("Missing device identity");
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] hash = digest.digest((activity.getPackageName() + ":" + androidId).getBytes("UTF-8"));
		StringBuilder text = new StringBuilder();
		// Masking with 255 turns the signed byte into 0..255, so each byte prints as exactly two
		// hex digits.
		for (byte b : hash) text.append(String.format(java.util.Locale.ROOT, "%02x", b & 255));
		return text.toString().getBytes("US-ASCII");
	}
}
