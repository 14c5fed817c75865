/*
 * Reads and writes the printer's ribbon sensor settings from a screen with two number fields and a
 * get and a set button. Each button runs one job on a single background thread. The job connects,
 * calls Config_Process and always disconnects, then posts the outcome to the main thread for
 * toasts and field updates. Both buttons share the busy flag, so only one job runs at a time. The
 * flag is claimed before the job is queued and cleared on the main thread once the result is
 * handled.
 */
package com.calridor.printmanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import brivara.pointmanlib.PrinterIO.CommonIO;
import brivara.pointmanlib.PrinterIO.Config_Process;

/**
 * 리본 센서 감도 조회/설정.
 *
 * getGRS 응답: 앞 4자리 hex = 백색 값, 다음 4자리 hex = 청색 값.
 */
public class RibbonSensorActivity extends BaseNavActivity {

    private static final String TAG = "RibbonSensorActivity";

    private EditText etWhite;
    private EditText etBlue;

    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    private final Handler uiPost = new Handler(Looper.getMainLooper());
    /**
     * Shared by handleGet and handleSet. It is true from a successful compareAndSet until the
     * posted result runs, so a second tap during that window only shows the in-progress toast.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ribbon_sensor);
        setupNav();

        etWhite = findViewById(R.id.et_white_value);
        etBlue = findViewById(R.id.et_blue_value);

        findViewById(R.id.btn_get_ribbon_sensor).setOnClickListener(v -> handleGet());
        findViewById(R.id.btn_set_ribbon_sensor).setOnClickListener(v -> handleSet());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        exec.shutdownNow();
    }

    /** getGRS → 백/청 값 EditText 채움. */
    private void handleGet() {
        // compareAndSet checks and claims the flag in one atomic step, so two quick taps cannot
        // both start a job.
        if (!busy.compareAndSet(false, true)) {
            Toast.makeText(this, R.string.str_operation_in_progress, Toast.LENGTH_SHORT).show();
            return;
        }
        exec.execute(() -> {
            String raw = null;
            String err = null;
            try {
                CommonIO.Connect();
                Config_Process.ReturnValue rv = new Config_Process.ReturnValue();
                Config_Process.getGRS(rv);
                raw = rv.strVal;
                Log.d(TAG, "getGRS raw=" + raw);
            } catch (Exception e) {
                Log.e(TAG, "getGRS 예외", e);
                err = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            } finally {
                // Runs even when Connect throws. A Disconnect failure is dropped so it cannot
                // replace the real error or result.
                try { CommonIO.Disconnect(); } catch (Exception ignored) {}
            }
            final String fErr = err;
            final String fRaw = raw;
            uiPost.post(() -> {
                // Cleared before any early return below, so every outcome frees the buttons.
                busy.set(false);
                if (fErr != null) {
                    Toast.makeText(this, getString(R.string.str_query_failed) + fErr, Toast.LENGTH_LONG).show();
                    return;
                }
                // Under eight characters there is no full pair of four-digit values. Characters
                // after the eighth are never read by the slices below.
                if (fRaw == null || fRaw.length() < 8) {
                    Toast.makeText(this, "응답 데이터 부족 (raw=" + fRaw + ")", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    String whiteHex = fRaw.substring(0, 4);
                    String blueHex  = fRaw.substring(4, 8);
                    // Each four-character slice is read as base 16. For example, raw "01F40320"
                    // gives white 0x01F4 = 500 and blue 0x0320 = 800. A non-hex character throws
                    // NumberFormatException, which the catch below turns into a toast.
                    int white = Integer.parseInt(whiteHex, 16);
                    int blue  = Integer.parseInt(blueHex,  16);
                    etWhite.setText(String.valueOf(white));
                    etBlue.setText(String.valueOf(blue));
                    Log.d(TAG, "white=" + whiteHex + "(" + white + ") blue=" + blueHex + "(" + blue + ")");
                    Toast.makeText(this, R.string.str_ribbon_query_complete, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.e(TAG, "파싱 오류", e);
                    Toast.makeText(this, "응답 파싱 실패: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    /** setSRS 호출 후 결과 코드 표시. */
    private void handleSet() {
        if (!busy.compareAndSet(false, true)) {
            Toast.makeText(this, R.string.str_operation_in_progress, Toast.LENGTH_SHORT).show();
            return;
        }
        exec.execute(() -> {
            // Stays -1 only when setSRS never returned, and that case is reported through err
            // instead.
            int rc = -1;
            String err = null;
            try {
                CommonIO.Connect();
                rc = Config_Process.setSRS();
                Log.d(TAG, "setSRS result=" + rc);
            } catch (Exception e) {
                Log.e(TAG, "setSRS 예외", e);
                err = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            } finally {
                try { CommonIO.Disconnect(); } catch (Exception ignored) {}
            }
            final String fErr = err;
            final int fRc = rc;
            uiPost.post(() -> {
                busy.set(false);
                // An exception takes precedence over rc. Otherwise only rc 0 counts as applied,
                // and any other code is shown in the failure toast.
                if (fErr != null) {
                    Toast.makeText(this, getString(R.string.str_apply_failed) + fErr, Toast.LENGTH_LONG).show();
                } else if (fRc == 0) {
                    Toast.makeText(this, R.string.str_ribbon_sensor_applied, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.str_apply_failed) + "(rc=" + fRc + ")", Toast.LENGTH_LONG).show();
                }
            });
        });
    }
}
