/*
 * Shows the printer's six intensity settings as seek bars, reads them from the device when the
 * screen opens and writes them back on save. onCreate binds each bar and label from config,
 * attaches listeners that mirror progress into the labels, then starts loadInitialData. The load
 * and save paths each run one loop on the single worker thread, opening a separate
 * connect/disconnect session per channel, then post the results to the main thread. The shared
 * busy flag keeps a load and a save from overlapping, and each path clears it only inside its
 * posted UI callback.
 */
package com.calridor.printmanager;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import brivara.pointmanlib.PrinterIO.CommonIO;
import brivara.pointmanlib.PrinterIO.Config_Process;

/**
 * YMCKO Intensity
 * getGCV(type, result) → result.strVal
 * setSCV(type, value)  → error code
 */
public class IntensityYmckoActivity extends BaseNavActivity {

    private static final String TAG = "IntensityYmckoActivity";

    /**
     * Each key also equals the literal name the worker switch passes to getGCV and setSCV for that
     * channel, so the map key and the device name stay in step.
     */
    private static final String KEY_YELLOW = "YELLOW";
    private static final String KEY_MAGENTA = "MAGENTA";
    private static final String KEY_CYAN = "CYAN";
    private static final String KEY_KDYE = "KDYE";
    private static final String KEY_OVER = "OVER";
    private static final String KEY_MONO = "MONO";

    /**
     * Holds the layout ids of one channel's seek bar and value label, plus that bar's maximum.
     */
    private static final class Cfg {
        final int sbId, tvId, max;
        Cfg(int s, int t, int m) { sbId = s; tvId = t; max = m; }
    }

    /**
     * LinkedHashMap keeps insertion order, so bars are bound, read and written in this order, from
     * yellow through mono. Mono allows 0 to 30 and the other channels 0 to 10.
     */
    private final Map<String, Cfg> config = new LinkedHashMap<String, Cfg>() {{
        put(KEY_YELLOW,  new Cfg(R.id.sb_yellow,       R.id.tv_yellow_val,      10));
        put(KEY_MAGENTA, new Cfg(R.id.sb_magenta,      R.id.tv_magenta_val,     10));
        put(KEY_CYAN,    new Cfg(R.id.sb_cyan,         R.id.tv_cyan_val,        10));
        put(KEY_KDYE,    new Cfg(R.id.sb_black,        R.id.tv_black_val,       10));
        put(KEY_OVER,    new Cfg(R.id.sb_overlay,      R.id.tv_overlay_val,     10));
        put(KEY_MONO,    new Cfg(R.id.sb_black_mono,   R.id.tv_black_mono_val,  30));
    }};

    /**
     * Only channels whose bar and label were both found appear here. Every later loop walks these
     * maps, so a missing view drops that channel from load, save and the totals shown to the user.
     */
    private final Map<String, SeekBar> seekBars = new LinkedHashMap<>();
    private final Map<String, TextView> textViews = new LinkedHashMap<>();

    /**
     * One worker thread runs load and save tasks strictly one after another, so device sessions
     * are never opened from two threads by this screen.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    private final Handler uiPost = new Handler(Looper.getMainLooper());
    /**
     * Set by compareAndSet when a load or save starts, and cleared from the posted UI runnable
     * once its worker loop ends.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intensity_ymcko);
        setupNav();

        bindSeekBars();
        setupSeekBarListeners();

        findViewById(R.id.btn_save).setOnClickListener(v -> handleSave());

        // Must follow bindSeekBars, because the load loop iterates seekBars and would otherwise
        // read nothing.
        loadInitialData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts the worker thread and drops queued tasks. The load loop ends when
        // its sleep throws InterruptedException.
        exec.shutdownNow();
    }

    private void bindSeekBars() {
        for (Map.Entry<String, Cfg> e : config.entrySet()) {
            String key = e.getKey();
            Cfg cfg = e.getValue();

            SeekBar sb = findViewById(cfg.sbId);
            TextView tv = findViewById(cfg.tvId);
            // A channel is registered only if both views exist, so setupSeekBarListeners never
            // sees a bar without a label entry.
            if (sb == null || tv == null) continue;

            // The label starts as "0 / max", e.g. "0 / 30" for mono, until loaded values replace
            // it.
            sb.setMax(cfg.max);
            tv.setText(fmt(0, cfg.max));

            seekBars.put(key, sb);
            textViews.put(key, tv);
        }
    }

    private void setupSeekBarListeners() {
        for (Map.Entry<String, SeekBar> e : seekBars.entrySet()) {
            String key = e.getKey();
            SeekBar sb = e.getValue();
            TextView tv = textViews.get(key);
            // The maximum is captured once here and reused for every label update of this bar.
            int max = sb.getMax();

            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // This fires for user drags and also for setProgress calls, so the load's
                    // setProgress refreshes the label too.
                    if (tv != null) tv.setText(fmt(progress, max));
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        }
    }

    /**
     * Builds the label text: fmt(7, 10) gives "7 / 10".
     */
    private static String fmt(int v, int max) { return v + " / " + max; }

    private void loadInitialData() {
        // Returns silently, without a dialog, if a save or another load already holds busy.
        if (!busy.compareAndSet(false, true)) return;

        // 1. 커스텀 로딩 다이얼로그 생성
        ProgressBar pb = new ProgressBar(this);
        pb.setIndeterminate(true);

        TextView tv = new TextView(this);
        tv.setText(R.string.str_loading_data);
        tv.setPadding(32, 0, 0, 0);
        tv.setTextColor(Color.BLACK);

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        ll.setPadding(48, 40, 48, 40);
        ll.setBackgroundColor(Color.WHITE);
        ll.addView(pb);
        ll.addView(tv);

        // The dialog is not cancelable, so it stays up until the worker's UI callback dismisses
        // it. The window background is cleared so only the white layout shows.
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setView(ll)
                .setCancelable(false)
                .create();

        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dlg.show();

        // 2. 백그라운드에서 데이터 로드 실행
        exec.execute(() -> {
            Map<String, Integer> fetched = new LinkedHashMap<>();
            // total is the number of bound bars, and ok counts only values that parsed.
            int ok = 0, total = seekBars.size();

            for (String key : seekBars.keySet()) {
                try {
                    // Each channel gets its own session, and the finally block disconnects even
                    // when the read or parse fails.
                    CommonIO.Connect();

                    Config_Process.ReturnValue rv = new Config_Process.ReturnValue();
                    try {
                        switch (key) {
                            case KEY_YELLOW:  Config_Process.getGCV("YELLOW", rv);  break;
                            case KEY_MAGENTA: Config_Process.getGCV("MAGENTA", rv); break;
                            case KEY_CYAN:    Config_Process.getGCV("CYAN", rv);    break;
                            case KEY_KDYE:    Config_Process.getGCV("KDYE", rv);    break;
                            case KEY_OVER:    Config_Process.getGCV("OVER", rv);    break;
                            case KEY_MONO:    Config_Process.getGCV("MONO", rv);    break;
                            default: Log.w(TAG, "알 수 없는 색상: " + key); break;
                        }

                        // A null or blank value counts as a failure. Non-numeric text makes
                        // parseInt throw, and the outer catch logs it and skips that channel.
                        if (rv.strVal != null && !rv.strVal.trim().isEmpty()) {
                            int v = Integer.parseInt(rv.strVal.trim());
                            fetched.put(key, v);
                            ok++;
                            Log.d(TAG, "getGCV " + key + "=" + v);
                        } else {
                            Log.w(TAG, "getGCV " + key + " empty");
                        }
                    } finally {
                        try { CommonIO.Disconnect(); } catch (Exception ignore) {}
                    }
                    // Waits 150 ms between one channel's session and the next.
                    Thread.sleep(150);
                } catch (Exception e) {
                    Log.e(TAG, "getGCV " + key + " 예외: " + e.getMessage());
                    // Also covers an exception thrown by Connect itself, where the inner finally
                    // was never entered.
                    try { CommonIO.Disconnect(); } catch (Exception ignore) {}
                    // Interrupted by onDestroy: the screen is gone, so the load ends here.
                    if (e instanceof InterruptedException) return;
                }
            }

            // ok changes inside the loop, so effectively final copies are needed for the posted
            // lambda.
            final int finalOk = ok;
            final int finalTotal = total;
            final Map<String, Integer> finalFetched = fetched;

            // 3. UI 업데이트
            uiPost.post(() -> {
                // 로딩 다이얼로그 닫기
                try {
                    // Dismissal errors are ignored, for example when the window is already gone.
                    if (dlg.isShowing()) dlg.dismiss();
                } catch (Exception ignored) {}

                busy.set(false);

                for (Map.Entry<String, Integer> e : finalFetched.entrySet()) {
                    SeekBar sb = seekBars.get(e.getKey());
                    TextView tvVal = textViews.get(e.getKey());
                    if (sb == null) continue;
                    // Clamps device values into the bar's range: 14 read for yellow shows as 10,
                    // and -3 shows as 0.
                    int v = Math.max(0, Math.min(sb.getMax(), e.getValue()));
                    sb.setProgress(v);
                    if (tvVal != null) tvVal.setText(fmt(v, sb.getMax()));
                }

                // Picks the toast: a complete load, a partial one with a count such as "(4/6)", or
                // none read.
                if (finalOk == finalTotal) {
                    Toast.makeText(this, R.string.str_intensity_load_complete, Toast.LENGTH_SHORT).show();
                } else if (finalOk > 0) {
                    Toast.makeText(this, getString(R.string.str_partial_load) + " (" + finalOk + "/" + finalTotal + ")", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.str_load_failed_check_connection, Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    private void handleSave() {
        // A tap during a load or another save only shows a toast, and nothing is written.
        if (!busy.compareAndSet(false, true)) {
            Toast.makeText(this, R.string.str_operation_in_progress, Toast.LENGTH_SHORT).show();
            return;
        }

        // Progress is read on the main thread, and the worker uses only this copy.
        Map<String, Integer> current = new LinkedHashMap<>();
        for (Map.Entry<String, SeekBar> e : seekBars.entrySet()) {
            current.put(e.getKey(), e.getValue().getProgress());
        }

        exec.execute(() -> {
            int ok = 0, total = current.size();
            StringBuilder failed = new StringBuilder();

            for (Map.Entry<String, Integer> e : current.entrySet()) {
                String key = e.getKey();
                int value = e.getValue();

                try {
                    CommonIO.Connect();

                    // rc stays -1 when no case matches, so that channel counts as failed.
                    int rc = -1;
                    try {
                        switch (key) {
                            case KEY_YELLOW:  rc = Config_Process.setSCV("YELLOW", value);  break;
                            case KEY_MAGENTA: rc = Config_Process.setSCV("MAGENTA", value); break;
                            case KEY_CYAN:    rc = Config_Process.setSCV("CYAN", value);    break;
                            case KEY_KDYE:    rc = Config_Process.setSCV("KDYE", value);    break;
                            case KEY_OVER:    rc = Config_Process.setSCV("OVER", value);    break;
                            case KEY_MONO:    rc = Config_Process.setSCV("MONO", value);    break;
                            default:
                                Log.w(TAG, "알 수 없는 색상: " + key);
                                break;
                        }

                        Log.d(TAG, "setSCV " + key + "=" + value + " rc=" + rc);
                    } finally {
                        try { CommonIO.Disconnect(); } catch (Exception ignore) {}
                    }

                    // Only return code 0 counts as success. Any other code is listed, e.g.
                    // "CYAN(rc=3)", with entries separated by ", ".
                    if (rc == 0) {
                        ok++;
                    } else {
                        if (failed.length() > 0) failed.append(", ");
                        failed.append(key).append("(rc=").append(rc).append(")");
                    }

                    // Waits 200 ms between one channel's write session and the next.
                    Thread.sleep(200);
                } catch (Exception ex) {
                    Log.e(TAG, "setSCV " + key + " 예외: " + ex.getMessage(), ex);
                    if (failed.length() > 0) failed.append(", ");
                    failed.append(key).append("(예외)");
                    // Disconnects here too, since Connect may have thrown before the inner finally
                    // was reached.
                    try { CommonIO.Disconnect(); } catch (Exception ignore) {}
                }
            }

            final int finalOk = ok;
            final int finalTotal = total;
            final String finalFailed = failed.toString();

            uiPost.post(() -> {
                // 작업 상태 해제
                busy.set(false);

                // 성공한 개수와 전체 개수가 일치하는지 확인
                if (finalOk == finalTotal) {
                    // The screen closes only when every channel was written. After any failure it
                    // stays open with the user's values so the save can be retried.
                    Toast.makeText(this, "Intensity " + finalOk + getString(R.string.str_intensity_save_complete), Toast.LENGTH_SHORT).show();
                    finish(); // 성공 시에만 화면 종료
                } else {
                    // 일부 혹은 전체 실패 시 토스트 메시지로 알림
                    if (finalOk > 0) {
                        // The failure list is appended to the message, e.g. "MAGENTA(rc=2),
                        // MONO(예외)".
                        Toast.makeText(this, getString(R.string.str_partial_save_failed) + finalFailed, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, getString(R.string.str_save_failed) + finalFailed, Toast.LENGTH_LONG).show();
                    }
                }
            });
        });
    }

}
