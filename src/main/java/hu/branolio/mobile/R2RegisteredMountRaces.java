package hu.branolio.mobile;

/** The mount races the client knows: those that R2ItemPresentationPolicy's trusted tables name. */
final class R2RegisteredMountRaces {
    private R2RegisteredMountRaces() {}

    static boolean contains(long race) {
        return race == 20252L || race >= 20261L && race <= 20262L || race >= 20295L && race <= 20299L
            || race >= 32000L && race <= 32023L;
    }
}
