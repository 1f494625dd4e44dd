package hu.branolio.mobile;

import java.io.IOException;

/** Retry rules for the update downloads. */
final class R2Network248 {
    interface Attempt<T> { T run() throws IOException; }
    interface Pause { void sleep(long milliseconds) throws IOException; }

    /** An HTTP status worth retrying. */
    private static final class Transient extends IOException {
        Transient(int status) { super("UPDATE_HTTP_" + status); }
    }

    private static final long[] PAUSES = {500L, 1_000L, 2_000L};

    private R2Network248() {}

    /**
     * A transient failure (a network error without an UPDATE_ code, a retryable status or a
     * truncated body, which resumes) is tried again after each growing pause; the pause throws
     * UPDATE_CANCELLED. Every other UPDATE_ code is final and thrown at once.
     */
    static <T> T retry(Attempt<T> attempt, Pause pause) throws IOException {
        for (int tried = 0; ; tried++) {
            try {
                return attempt.run();
            } catch (IOException failure) {
                String code = failure.getMessage();
                boolean again = failure instanceof Transient || "UPDATE_TRUNCATED".equals(code)
                    || code == null || !code.startsWith("UPDATE_");
                if (!again || tried >= PAUSES.length) throw failure;
                pause.sleep(PAUSES[tried]);
            }
        }
    }

    /** 408, 429 and 5xx become transient failures; every other status is left to the caller's checks. */
    static void status(int code) throws IOException {
        if (code == 408 || code == 429 || (code >= 500 && code <= 599)) throw new Transient(code);
    }

    /** The bytes still to fetch; a file longer than the total starts again from zero. */
    static long remaining(long total, long have) {
        return have < 0L || have > total ? total : total - have;
    }
}
