/*
 * Checks the texts and numbers R2ProgressState220 derives from a phase, a reason and byte
 * counters. The bar and speed follow the download counters while downloading, and the verify
 * counters while verifying. Each phase gets its own title, hint and action, and the Hungarian
 * variant is covered too.
 */
package hu.branolio.mobile;

import static org.junit.Assert.*;

import org.junit.Test;

public class R2ProgressState220Test {
    /**
     * Five counters follow the phase and reason: download done and total, verify done and total,
     * then bytes per second. The final true gives English texts, as the expected strings show.
     */
    private static R2ProgressState220 s(String phase, String reason, long... n) {
        return new R2ProgressState220(phase, reason, "content", n[0], n[1], n[2], n[3], n[4], true);
    }
    /**
     * The action is written as "-" when hidden, so its visibility is checked in the same string.
     */
    private static String t(R2ProgressState220 s) { return s.title + "|" + s.subtitle + "|" + s.detail + "|" + (s.showAction ? s.action : "-"); }

    @Test public void barAndSpeedFollowTheActiveCounters() {
        R2ProgressState220 d = s("download", "", 12_500_000, 50_000_000, 1, 2, 1_500_000);
        // 12.5 of 50 MB is 0.25. The other 37.5 MB at 1.5 MB/s take 25 s.
        assertEquals("0.25 25%   ·   12.5 / 50.0 MB 1.5 MB/s   ·   about 25 s", d.ratio + " " + d.detail + " " + d.speed);
        // 22.5 MB at 250 kB/s take 90 s, shown as about 2 min.
        assertEquals("250.0 kB/s   ·   about 2 min", s("download", "", 0, 22_500_000, 0, 0, 250_000).speed);
        // 86.4 MB at 1 kB/s would take over a day, so no time estimate follows the speed.
        assertEquals("1.0 kB/s", s("download", "", 0, 86_401_000, 0, 0, 1000).speed);
        // While verifying, the verify pair counts and the download pair is ignored. 3.0 MB done of
        // 2.0 is held at 100% and 2.0 / 2.0, and the speed becomes a note that nothing is
        // downloaded.
        R2ProgressState220 v = s("verify", "", 1, 2, 3_000_000, 2_000_000, 9);
        assertEquals("100%   ·   2.0 / 2.0 MB Local verification · no download", v.detail + " " + v.speed);
        // A negative done gives ratio 0, and the error phase reports a total of 0.
        assertEquals(0, s("download", "", -5, 100, 0, 0, 0).ratio + s("error", "", 5, 10, 5, 10, 0).total, 0);
    }

    @Test public void phaseTextsHintAndAction() {
        // A reason selects the hint through problem(reason, true) and shows the action. Without a
        // reason, apk-ready hides it.
        R2ProgressState220 e = s("error", "UPDATE_DISK_SPACE", 0, 0, 0, 0, 0), c = s("apk-ready", "UPDATE_INSTALL_CONFIRMATION", 0, 0, 0, 0, 0);
        assertEquals("Update paused|GAME DATA UPDATE|Your existing data is kept|Resume / try again", t(e));
        assertEquals(R2ProgressState220.problem("UPDATE_DISK_SPACE", true), e.hint);
        assertEquals("Installing app update|SMALL APP UPDATE|Waiting for Android|Open Android installer", t(c));
        assertEquals(R2ProgressState220.problem("UPDATE_INSTALL_CONFIRMATION", true), c.hint);
        assertEquals("Installing app update|SMALL APP UPDATE|Waiting for Android|-", t(s("apk-ready", "", 0, 0, 0, 0, 0)));
        assertEquals("Installation permission needed|SMALL APP UPDATE|Allow in Android settings|Allow installation",
            t(s("install-permission", null, 0, 0, 0, 0, 0)));
        assertEquals("Ready · starting game|SMALL APP UPDATE|Starting game…|-", t(s("restarting", "", 0, 0, 0, 0, 0)));
        // "base" content without the English flag gives the Hungarian first-launch texts.
        assertEquals("Játékadatok letöltése|ELSŐ INDÍTÁS · JÁTÉKADATOK|Kapcsolódás a NewPirateshez…|-",
            t(new R2ProgressState220("download", "", "base", 0, 0, 0, 0, 0, false)));
    }
}
