/*
 * Shows a bottom-anchored native text entry dialog and publishes its progress through shared
 * static fields read by snapshot. open bumps a generation counter and builds the dialog on the
 * main thread; every later callback compares its captured generation with the current one, so work
 * left over from an older open changes nothing. The text tracks edits, and state moves from
 * opening to visible and then to done, closed or error, with done kept until the next open.
 */
package hu.branolio.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Native message editor dialog shown at the bottom of the screen above the soft keyboard.
 * Its state and text are exposed as a JSON snapshot.
 */
public final class R2ChatKeyboard {
    /**
     * Posts all dialog work to the main thread, whatever thread calls open or close.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Volatile because snapshot may read these from any thread; dialog and editor below are
     * touched only by main-thread callbacks.
     */
    private static volatile long generation;
    private static volatile String text = "", state = "idle";
    private static Dialog dialog;
    private static EditText editor;

    private R2ChatKeyboard() {}

    public static String snapshot() {
        // JSONObject.put declares a checked exception, so any failure falls back to a fixed error
        // object.
        try { return new JSONObject().put("state", state).put("text", text).put("generation", generation).toString(); }
        catch (Exception error) { return "{\"state\":\"error\"}"; }
    }

    public static synchronized void open(final Activity activity, final String start,
            final String title, final int limit, final boolean single) {
        // Incremented inside the synchronized method so two opens never receive the same id.
        final long id = generation + 1;
        generation = id;
        text = start == null ? "" : start;
        state = "opening";
        UI.post(() -> {
            // A newer open issued before this task ran wins; this one builds nothing.
            if (id != generation) return;
            if (activity.isFinishing()) { state = "closed"; return; }
            // The previous dialog's listener is removed first, so dismissing it runs no callback
            // into the shared fields.
            if (dialog != null) { dialog.setOnDismissListener(null); dialog.dismiss(); }
            try {
                dialog = new Dialog(activity, android.R.style.Theme_Material_Dialog_NoActionBar);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                LinearLayout panel = new LinearLayout(activity);
                float density = activity.getResources().getDisplayMetrics().density;
                int minButtonHeight = Math.round(48 * density);
                panel.setOrientation(LinearLayout.VERTICAL);
                // Padding scales in whole-density steps: density 2.75 rounds to 3 for 48 px sides
                // and 30 px top and bottom, and density 0.75 still gives 16 and 10.
                int outer = Math.max(1, Math.round(density)) * 16;
                panel.setPadding(outer, outer * 10 / 16, outer, outer * 10 / 16); panel.setBackgroundColor(Color.rgb(22, 27, 33));
                TextView label = new TextView(activity);
                label.setText(title); label.setTextSize(17); label.setTextColor(Color.rgb(234, 207, 144));
                panel.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                editor = new EditText(activity);
                editor.setTextColor(Color.WHITE); editor.setTextSize(18); editor.setSelectAllOnFocus(false);
                editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | (single ? 0 : InputType.TYPE_TEXT_FLAG_MULTI_LINE));
                editor.setSingleLine(single); editor.setMaxLines(single ? 1 : 3);
                // The length limit is clamped to 1..250, so 0 becomes 1 and 500 becomes 250.
                editor.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Math.max(1, Math.min(limit, 250))) });
                editor.setText(text); editor.setSelection(editor.length()); editor.setMinHeight(minButtonHeight);
                editor.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                    // Only the current open's editor may update the shared text.
                    public void onTextChanged(CharSequence s, int a, int b, int c) { if (id == generation) text = s.toString(); }
                    public void afterTextChanged(Editable s) {}
                });
                panel.addView(editor, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                LinearLayout actions = new LinearLayout(activity);
                actions.setGravity(Gravity.END);
                // Both actions are language-neutral icons.
                Button back = new Button(activity);
                back.setText("\u2190"); back.setContentDescription("Back / Vissza");
                back.setOnClickListener(v -> finish(id, false));
                actions.addView(back, new LinearLayout.LayoutParams(Math.round(72 * density), minButtonHeight));
                Button done = new Button(activity);
                done.setText("\u2713"); done.setContentDescription("Done / Kész");
                done.setOnClickListener(v -> finish(id, true));
                actions.addView(done, new LinearLayout.LayoutParams(Math.round(92 * density), minButtonHeight));
                panel.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                dialog.setContentView(panel);
                dialog.setOnDismissListener(d -> {
                    // Keeps the final text and a done result; any other dismissal reports closed.
                    if (id == generation) {
                        text = editor == null ? text : editor.getText().toString();
                        if (!state.equals("done")) state = "closed";
                        editor = null; dialog = null;
                    }
                });
                Window window = dialog.getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                // The window resizes for the soft keyboard, which is asked to stay visible.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                // The window is pinned to the bottom and stretched to full width, with height
                // following the content.
                window.setGravity(Gravity.BOTTOM); dialog.show(); window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                editor.requestFocus();
                state = "visible";
                final EditText openedEditor = editor;
                // After 120 ms the keyboard is requested again, but only if this open is still
                // current and its editor has not been replaced or cleared.
                openedEditor.postDelayed(() -> {
                    if (id == generation && editor == openedEditor) {
                        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (manager != null) manager.showSoftInput(openedEditor, InputMethodManager.SHOW_IMPLICIT);
                    }
                }, 120);
            } catch (RuntimeException error) {
                // A failure while building marks only the current open as error.
                if (id == generation) state = "error";
            }
        });
    }

    /**
     * Runs on the main thread, from the buttons or from close; a stale id does nothing.
     */
    private static void finish(long id, boolean commit) {
        // A "done" result stays until a newer open, so a later close() cannot turn it into "closed".
        if (id != generation || state.equals("done")) return;
        if (editor != null) text = editor.getText().toString();
        state = commit ? "done" : "closed";
        // Dismissal triggers the listener above, which clears dialog and editor.
        if (dialog != null) dialog.dismiss();
    }

    /**
     * The id is captured when close is called, so a close followed quickly by a newer open cannot
     * close the newer dialog.
     */
    public static void close() { final long id = generation; UI.post(() -> finish(id, false)); }
}
