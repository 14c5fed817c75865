/*
 * Reads and writes one printer configuration value keyed "TPH" through the device library. Each
 * button click claims the shared busy flag. A single background thread then connects, makes one
 * get or set call and disconnects in a finally block. The outcome is posted to the main thread,
 * which clears the flag and reports by toast or by filling the input field. Because of the flag,
 * only one get or set runs at a time.
 */
package com.calridor.printmanager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import brivara.pointmanlib.PrinterIO.CommonIO;
import brivara.pointmanlib.PrinterIO.Config_Process;

public class TphSettingActivity extends BaseNavActivity {

    private static final String TAG = "TphSettingActivity";

    /**
     * Inclusive bounds checked in handleSet: 2400 and 3600 pass, while 2399 and 3601 are rejected
     * before any device call.
     */
    private static final int TPH_MIN = 2400;
    private static final int TPH_MAX = 3600;

    private EditText etTph;

    /**
     * A single worker thread keeps device calls off the main thread and runs them one after
     * another; onDestroy shuts it down with interrupt.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    /**
     * Results are posted back to the main thread through this handler, because views and toasts
     * are touched there.
     */
    private final Handler uiPost = new Handler(Looper.getMainLooper());
    /**
     * Set by a click handler and cleared only inside the main-thread result callback, so it stays
     * true through the whole connect, call, disconnect cycle.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tph_setting);
        setupNav();

        etTph = findViewById(R.id.et_tph_value);
        findViewById(R.id.btn_get_tph).setOnClickListener(v -> handleGet());
        findViewById(R.id.btn_set_tph).setOnClickListener(v -> handleSet());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        exec.shutdownNow();
    }

    private void handleGet() {
        // compareAndSet claims the flag atomically; if another get or set holds it, the click is
        // dropped with a toast.
        if (!busy.compareAndSet(false, true)) {
            Toast.makeText(this, R.string.str_operation_in_progress, Toast.LENGTH_SHORT).show();
            return;
        }

        exec.execute(() -> {
            String value = null;
            String err = null;
            // Connect and the query sit in the try, so a failure in either lands in err.
            // Disconnect is in finally, so it runs even when Connect threw, and its own exception
            // is swallowed so it cannot replace the real error.
            try {
                CommonIO.Connect();

                Config_Process.ReturnValue ret = new Config_Process.ReturnValue();
                Config_Process.getGCV("TPH", ret);

                value = ret.strVal;
                Log.d(TAG, "getGCV TPH=" + value);

            } catch (Exception e) {
                Log.e(TAG, "getGCV 예외", e);
                // Falls back to the exception's class name when there is no message, so the toast
                // never shows "null".
                err = (e.getMessage() != null) ? e.getMessage() : e.getClass().getSimpleName();
            } finally {
                try { CommonIO.Disconnect(); } catch (Exception ignored) {}
            }

            // Copied into effectively final locals so the main-thread lambda can capture them.
            String errorMessage = err;
            String tphValue = value;
            uiPost.post(() -> {
                // Cleared first, on the main thread, so the next click can start.
                busy.set(false);
                if (errorMessage != null) {
                    Toast.makeText(this,
                            getString(R.string.str_query_failed) + errorMessage,
                            Toast.LENGTH_LONG).show();
                } else if (tphValue == null || tphValue.trim().isEmpty()) {
                    Toast.makeText(this, R.string.str_empty_response, Toast.LENGTH_SHORT).show();
                } else {
                    // Trimmed so " 3000 " shows as "3000", which handleSet can parse back.
                    etTph.setText(tphValue.trim());
                    Toast.makeText(this, R.string.str_tph_query_complete, Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    private void handleSet() {
        // Early rejection before the input is validated; the actual claim happens later with
        // compareAndSet.
        if (busy.get()) {
            Toast.makeText(this, R.string.str_operation_in_progress, Toast.LENGTH_SHORT).show();
            return;
        }

        // Null text is treated as empty, and trimming makes "   " count as empty too.
        String raw = (etTph.getText() == null) ? "" : etTph.getText().toString().trim();
        if (raw.isEmpty()) {
            Toast.makeText(this, R.string.str_enter_value, Toast.LENGTH_SHORT).show();
            return;
        }

        final int tph;
        try {
            // Non-integers such as "30.5" or "abc" throw here, as do values outside the int range.
            tph = Integer.parseInt(raw);
        } catch (NumberFormatException nfe) {
            Toast.makeText(this, R.string.str_invalid_number_format, Toast.LENGTH_SHORT).show();
            return;
        }

        if (tph < TPH_MIN || tph > TPH_MAX) {
            Toast.makeText(this, "값은 " + TPH_MIN + " ~ " + TPH_MAX + " 사이여야 합니다.", Toast.LENGTH_LONG).show();
            return;
        }

        // The flag is claimed only after validation passes, so invalid input never marks the
        // screen busy; a get started after the earlier check is caught here.
        if (!busy.compareAndSet(false, true)) {
            Toast.makeText(this, R.string.str_operation_in_progress, Toast.LENGTH_SHORT).show();
            return;
        }
        hideKeyboard();

        exec.execute(() -> {
            String err = null;
            try {
                CommonIO.Connect();

                Config_Process.setSCV("TPH", tph);
                Log.d(TAG, "setSCV TPH=" + tph);

            } catch (Exception e) {
                Log.e(TAG, "setSCV 예외", e);
                err = (e.getMessage() != null) ? e.getMessage() : e.getClass().getSimpleName();
            } finally {
                try { CommonIO.Disconnect(); } catch (Exception ignored) {}
            }

            String errorMessage = err;
            uiPost.post(() -> {
                busy.set(false);
                if (errorMessage != null) {
                    Toast.makeText(this,
                            getString(R.string.str_apply_failed) + errorMessage,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "TPH " + tph + " 저장 완료", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    private void hideKeyboard() {
        // The keyboard is hidden only when a view has focus and the input method service is
        // available; otherwise nothing happens.
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }
}
