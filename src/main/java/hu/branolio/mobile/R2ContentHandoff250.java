/*
 * Shows a screen after a content update that hands control from the running game to a fresh
 * launch. start runs in the game's process and passes a local Binder plus a ResultReceiver. While
 * focused in the foreground, the new activity sends code 1 through that receiver so the game
 * finishes and kills its process. Once the Binder is dead, it starts the package's launch activity
 * and closes. If that fails, or 7 seconds pass after the send, it shows a message and a retry
 * button.
 */
package hu.branolio.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.NoSuchElementException;

public final class R2ContentHandoff250 extends Activity {
    interface Armed { boolean ready(); }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Death notices arrive off the main thread, so the state change and tick are posted to the
     * main handler, where all other state is touched.
     */
    private final IBinder.DeathRecipient oldDeath = () -> main.post(() -> { oldGone = true; tick(); });
    private final Runnable poll = this::tick;
    private IBinder old; private ResultReceiver receipt; private boolean english, oldGone, linked, foreground, sent, launched;
    private long attempted; private TextView message; private Button retry;

    static void start(Activity game, boolean english, Armed armed) {
        Intent handoff = new Intent(game, R2ContentHandoff250.class);
        Bundle data = new Bundle();
        // This Binder exists only so the handoff screen can detect when the game's process has
        // died.
        data.putBinder("old", new Binder());
        data.putBoolean("en", english);
        data.putParcelable("finish", new ResultReceiver(new Handler(Looper.getMainLooper())) {
            private boolean consumed;
            @Override protected void onReceiveResult(int code, Bundle result) {
                // Only code 1 acts, only once, and only when armed reports ready; a refused send
                // leaves consumed false, so a retry can still succeed.
                if (code != 1 || consumed || !armed.ready()) return;
                consumed = true;
                game.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        handoff.putExtras(data);
        game.startActivity(handoff);
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        Bundle data = getIntent().getExtras();
        if (data == null) { finish(); return; }
        old = data.getBinder("old");
        receipt = data.getParcelable("finish");
        english = data.getBoolean("en");
        // If linking fails, the process is treated as already gone, which sends tick straight to
        // relaunching.
        if (old != null) try { old.linkToDeath(oldDeath, 0); linked = true; } catch (RemoteException gone) { oldGone = true; }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(0xFF102032);
        layout.setPadding(36, 24, 36, 24);
        message = new TextView(this);
        message.setTextColor(0xFFFFE6AC);
        message.setTextSize(20);
        message.setGravity(Gravity.CENTER);
        message.setText(english ? "Update applied. NewPirates is restarting…" : "A frissítés elkészült. A NewPirates újraindul…");
        layout.addView(message);
        retry = new Button(this);
        retry.setText(english ? "Open game" : "Játék megnyitása");
        retry.setVisibility(View.GONE);
        // Retry restarts the 7-second window and clears sent, so tick sends code 1 again.
        retry.setOnClickListener(attempt -> { attempted = SystemClock.elapsedRealtime(); sent = false; tick(); });
        layout.addView(retry);
        setContentView(layout);
    }

    @Override protected void onResume() { super.onResume(); foreground = true; tick(); }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Focus can arrive after onResume, and tick does nothing without it.
        if (focused) tick();
    }

    @Override protected void onPause() { foreground = false; main.removeCallbacks(poll); super.onPause(); }

    @Override protected void onDestroy() {
        main.removeCallbacks(poll);
        // Unlinking is skipped once the Binder is dead; NoSuchElementException means no link was
        // registered.
        if (linked && !oldGone) try { old.unlinkToDeath(oldDeath, 0); } catch (NoSuchElementException done) { }
        super.onDestroy();
    }

    private void tick() {
        /* A backgrounded or obscured screen never sends the Finish command. */
        main.removeCallbacks(poll);
        if (!foreground || !hasWindowFocus() || message == null || isFinishing() || launched) return;
        // Any sign that the game process is gone, including a failed ping, switches to
        // relaunching.
        if (old == null || oldGone || !old.isBinderAlive() || !old.pingBinder()) {
            try {
                Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
                // The launch intent is started only if it points into this same package.
                if (launch != null && launch.getComponent() != null
                        && getPackageName().equals(launch.getComponent().getPackageName())) {
                    launched = true;
                    Log.i("R2Content250", "HANDOFF_START_GAME");
                    startActivity(launch);
                    finish();
                    return;
                }
            } catch (RuntimeException unavailable) { launched = false; }
        } else {
            if (!sent && receipt != null) {
                sent = true;
                attempted = SystemClock.elapsedRealtime();
                receipt.send(1, null);
            }
            // While waiting for the old process to die, tick re-runs every 100 ms until 7000 ms
            // have passed since the send.
            if (sent && SystemClock.elapsedRealtime() - attempted < 7000) { main.postDelayed(poll, 100); return; }
        }
        message.setText(english ? "The update is saved. If the game does not start, reopen NewPirates."
                : "A frissítés mentve van. Ha a játék nem indul el, nyisd meg újra a NewPiratest.");
        retry.setVisibility(View.VISIBLE);
    }
}
