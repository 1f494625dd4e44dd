/*
 * Decides how an inventory item is labelled in Hungarian and which action its button offers, based
 * on its numeric facts. Facts holds the raw id, type, sub type, fourth value and optional flags,
 * and marks itself known only when every value is in range. Mount detection feeds both kind and
 * action. A fixed id table gives trusted mount races, other items are checked against
 * R2RegisteredMountRaces, and costume seals that resemble mounts but fail the check are labelled
 * as unresolved.
 */
package hu.branolio.mobile;

/** Item facts and their inventory presentation. */
final class R2ItemPresentationPolicy {
    /**
     * These are sub type values for costume items, except COSTUME itself (28), which is a type
     * code.
     */
    static final int BODY = 0, HAIR = 1, WEAPON = 2, SASH = 3, AURA = 4, COSTUME = 28;

    static final class Facts {
        final long id; final int type, sub; final long value4, flags; final boolean known, flagsKnown;
        Facts(long id, int type, int sub, long value4, boolean flagsKnown, long flags) {
            this.id = id; this.type = type; this.sub = sub; this.value4 = value4; this.flagsKnown = flagsKnown; this.flags = flags;
            // known requires id to fit in unsigned 32 bits, type and sub to lie in 0..255, and
            // value4 to lie in signed int range; flags are range-checked only when flagsKnown is
            // true.
            known = id >= 0L && id <= 0xFFFFFFFFL && type >= 0 && type <= 255 && sub >= 0 && sub <= 255
                    && value4 >= Integer.MIN_VALUE && value4 <= Integer.MAX_VALUE && (!flagsKnown || flags >= 0L && flags <= 0xFFFFFFFFL);
        }
        private Facts() {
            id = 0L; type = 0; sub = 0; value4 = 0L; flags = 0L; known = false; flagsKnown = false;
        }
        static Facts unknown() { return new Facts(); }
    }

    /** Fixed mount races for known item id ranges; 0 when the id is not listed. */
    static int trustedMountRace(long itemId) {
        // Each range indexes its own array by the offset from its first id; for example item 71308
        // is index 8 of the second array, giving 20252.
        if (itemId >= 979110L && itemId <= 979117L) {
            return (new int[]{20295, 20296, 20297, 20298, 20261, 20262, 32000, 32001})[(int) (itemId - 979110L)];
        }
        if (itemId >= 71300L && itemId <= 71331L) {
            return (new int[]{20295, 20296, 20297, 20298, 20261, 20262, 32000, 32001, 20252, 32002, 20299, 32003, 32004,
                    32005, 32006, 32007, 32008, 32009, 32010, 32011, 32012, 32013, 32014, 32015, 32016, 32017, 32018,
                    32019, 32020, 32021, 32022, 32023})[(int) (itemId - 71300L)];
        }
        if (itemId >= 977206L && itemId <= 977211L) {
            return (new int[]{20261, 20252, 32002, 32007, 32012, 32020})[(int) (itemId - 977206L)];
        }
        return 0;
    }

    static int mountRace(Facts facts) {
        // Unlike previewMountRace, this also requires flagsKnown, so an item whose flags were not
        // supplied is never treated as a mount.
        if (facts == null || !facts.known || !facts.flagsKnown) return 0;
        return previewMountRace(facts);
    }

    static int previewMountRace(Facts facts) {
        if (facts == null || !facts.known) return 0;
        int trusted = trustedMountRace(facts.id);
        // For a listed id, type 18 sub 0 accepts value4 of 0 or the table race, while costume sub
        // 2 needs value4 to equal it exactly; id 979110 with type 28, sub 2 and value4 0 therefore
        // returns 0.
        if (trusted > 0) return (facts.type == 18 && facts.sub == 0 && (facts.value4 == 0 || facts.value4 == trusted))
                || (facts.type == COSTUME && facts.sub == 2 && facts.value4 == trusted) ? trusted : 0;
        if ((facts.type == 18 && facts.sub == 0) || (facts.type == COSTUME && facts.sub == 2)) {
            // Unlisted ids take their race from value4, but only if it is registered; the cast is
            // lossless because known bounds value4 to int range.
            return R2RegisteredMountRaces.contains(facts.value4) ? (int) facts.value4 : 0;
        }
        return 0;
    }

    static boolean mount(Facts facts) { return mountRace(facts) > 0; }

    private static boolean unresolvedSeal(Facts facts) {
        // Matches a costume sub 2 item that carries a race value or a listed id yet still fails
        // mount(), for example because its flags are unknown or value4 does not match.
        return facts.type == COSTUME && facts.sub == 2 && (facts.value4 != 0L || trustedMountRace(facts.id) > 0) && !mount(facts);
    }

    /**
     * The checks run in order, so unknown facts come first, then mounts, then unresolved seals; a
     * costume sub 2 seal therefore never reaches the costume labels below.
     */
    static String kind(Facts facts) {
        if (!facts.known) return "Tárgyadatok ellenőrzése szükséges";
        if (mount(facts)) return "Hátasmegidéző pecsét";
        if (unresolvedSeal(facts)) return "Viselet / megidéző – nem azonosított típus";
        if (facts.type == 1) return "Fegyver";
        if (facts.type == 2) {
            String[] s = {"Vért", "Sisak", "Pajzs", "Karkötő", "Cipő", "Nyaklánc", "Fülbevaló"};
            // Sub values 0 to 6 index the equipment names, and any higher sub gets the generic
            // equipment label.
            return facts.sub < s.length ? s[facts.sub] : "Felszerelés";
        }
        if (facts.type == COSTUME) {
            switch (facts.sub) {
                case BODY: return "Testkosztüm";
                case HAIR: return "Hajkosztüm";
                case WEAPON: return "Fegyverkosztüm";
                case SASH: return "Szárny / vállszalag";
                case AURA: return "Aura";
                default: return "Viselet";
            }
        }
        if (facts.type == 18) return "Küldetéstárgy / megidéző";
        if (facts.type == 20 || facts.type == 23) return "Láda";
        if (facts.type == 5) return "Fejlesztőanyag";
        if (facts.type == 10) return "Szellemkő";
        if (facts.type == 17) return "Készségkönyv";
        if (facts.type == 13) return "Horgászbot";
        if (facts.type == 25) return "Frizura";
        if (facts.type == 33) return "Gyűrű";
        if (facts.type == 34) return "Öv";
        if (facts.type == 35 || facts.type == 37) return "Kispethez kapcsolódó tárgy";
        if (facts.type == 36) return "Felszerelési effekt";
        return "Tárgy";
    }

    static String action(Facts facts, boolean equipped) {
        if (equipped) return "Leveszem";
        // Equipped items get the remove action before any other check, even when their facts are
        // unknown.
        if (!facts.known || unresolvedSeal(facts)) return "Használat";
        if (mount(facts)) return "Felszállás / leszállás";
        if (facts.type == 1 || facts.type == 2 || facts.type == COSTUME || facts.type == 33 || facts.type == 34) return "Felveszem";
        return "Használat";
    }

    private R2ItemPresentationPolicy() {}
}
