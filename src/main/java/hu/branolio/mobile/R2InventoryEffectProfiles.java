/*
 * Holds a fixed table of 28 three-value rows, one per item id from 71304 to 71331, and serves them
 * as Profile objects. find re-runs valid on every call. It returns null when the id is out of
 * range or when any row fails its checks, so one bad row disables every lookup instead of
 * returning partial data.
 */
package hu.branolio.mobile;

/** Apply/damage/HP rows for items 71304-71331. */
final class R2InventoryEffectProfiles {
    static final String PROFILE_SHA256 = "d605e0dcbb3a5b8b0f988bc06f8cf0f3a98c49dcc4734e2566010d18650872a7";
    static final String TOOLTIP_SHA256 = "e12939abbbb242eaa17fdaa7fe97f08db4cf9e79f60d7210f5c1ba888b508b43";
    /**
     * The row index is itemId minus 71304. Each row holds apply, damage and hp in that order,
     * matching the Profile constructor.
     */
    private static final int[][] ROWS = {{17,42,48962},{17,30,28608},{17,40,46054},{63,33,48917},{63,60,92000},{63,35,52833},{17,36,40238},{17,31,31515},{17,48,60592},{63,40,60667},{17,35,37331},{63,30,45000},{17,45,54777},{63,45,68500},{63,38,56750},{17,47,57685},{63,53,80250},{63,55,84167},{17,50,63500},{17,28,25700},{17,33,34423},{63,50,76333},{63,48,72417},{63,58,88083},{63,43,64583},{63,100,105000},{17,38,43146},{17,43,51869}};

    static boolean valid() {
        if (ROWS.length != 28) return false;
        for (int index = 0; index < ROWS.length; index++) {
            int[] row = ROWS[index];
            if (row == null || row.length != 3) return false;
            // Index 25 (item 71329) must hold exactly 63, 100, 105000. Other rows are
            // range-checked by their apply value, and an apply other than 17 or 63 fails the whole
            // table.
            if (71304L + index == 71329L) {
                if (row[0] != 63 || row[1] != 100 || row[2] != 105000) return false;
            } else if (row[0] == 17) {
                if (row[1] < 28 || row[1] > 50 || row[2] < 25700 || row[2] > 63500) return false;
            } else if (row[0] == 63) {
                if (row[1] < 30 || row[1] > 60 || row[2] < 45000 || row[2] > 92000) return false;
            } else return false;
        }
        return true;
    }

    static Profile find(long itemId) {
        if (itemId < 71304L || itemId > 71331L || !valid()) return null;
        return new Profile((int) itemId, ROWS[(int) (itemId - 71304L)]);
    }

    private R2InventoryEffectProfiles() {}

    static final class Profile {
        final int id;
        final int apply;
        final int damage;
        final int hp;

        Profile(int id, int[] row) {
            this.id = id;
            apply = row[0];
            damage = row[1];
            hp = row[2];
        }
    }
}
