package hu.branolio.mobile;

public final class R {
    private R() {}
}
