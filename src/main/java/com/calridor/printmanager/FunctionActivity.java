/*
 * Builds the printer function screen. Its buttons either run one hardware command, read the card
 * position and show it in a dialog, or open a settings screen. Printer work goes through a single
 * background thread behind the shared busy flag. Each job connects, does its work, and
 * disconnects. It then posts the outcome to the main thread, which clears busy and shows a toast
 * or dialog. A tap made while a job is queued or running only gets an "in progress" toast.
 */
package com.calridor.printmanager;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import brivara.pointmanlib.PrinterIO.CommonIO;
import brivara.pointmanlib.PrinterIO.Config_Process;
import brivara.pointmanlib.PrinterIO.Other_Process;
import brivara.pointmanlib.PrinterIO.Print_Process;

public class FunctionActivity extends BaseNavActivity {
    private static final String TAG = "FunctionActivity";

    /**
     * The single thread runs printer jobs strictly in order, so two jobs never hold a connection
     * at once.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    private final Handler uiPost      = new Handler(Looper.getMainLooper());
    /**
     * Set on the UI thread before a job is queued and cleared only in that job's posted result
     * callback, so it covers the whole Connect–Disconnect span.
     */
    private final AtomicBoolean busy  = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function);
        setupNav();

        // 하드웨어 명령 (즉시 실행) 및 하위 설정 화면 이동
        findViewById(R.id.btn_insert_card).setOnClickListener(v ->
                hwCmd("Insert Card", () -> Other_Process.InsertCard(1)));
        findViewById(R.id.btn_eject_card1).setOnClickListener(v ->
                hwCmd("Front Eject", () -> Print_Process.sendREHCmd(Print_Process.REHOption.FRONT_EJECT)));
        findViewById(R.id.btn_eject_card2).setOnClickListener(v ->
                hwCmd("Stacker Eject", () -> Print_Process.sendREHCmd(Print_Process.REHOption.STACKER_EJECT)));
        findViewById(R.id.btn_eject_card3).setOnClickListener(v ->
                handleCheckCardPosition());
        findViewById(R.id.btn_ribbon_sensor).setOnClickListener(v -> {
            startActivity(new Intent(this, RibbonSensorActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        });
        findViewById(R.id.btn_tph_sensor).setOnClickListener(v -> {
            startActivity(new Intent(this, TphSettingActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        });
        findViewById(R.id.btn_intensity_ymcko).setOnClickListener(v -> {
            startActivity(new Intent(this, IntensityYmckoActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        });
        findViewById(R.id.btn_cleaning_card).setOnClickListener(v ->
                hwCmd("Cleaning Card", () -> Other_Process.RCL()));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running job and discards any queued one.
        exec.shutdownNow();
    }

    // ─── 즉시 실행 하드웨어 명령 ─────────────────────────────────────────────
    private void hwCmd(String name, HwTask task) {
        // Only the tap whose compareAndSet flips false to true goes ahead; a second tap before the
        // result callback clears the flag is turned away.
        if (!busy.compareAndSet(false, true)) {
            Toast.makeText(this, R.string.str_task_in_progress, Toast.LENGTH_SHORT).show();
            return;
        }
        exec.execute(() -> {
            String error = null;
            try {
                // Connect sits inside the try, so a failed connection is reported like any task
                // error, and the finally block still disconnects.
                CommonIO.Connect();
                task.run();
            } catch (Exception e) {
                Log.e(TAG, name + " 예외", e);
                // A message-less exception is reported by its class name; a NullPointerException,
                // for example, shows as "name 실패: NullPointerException".
                error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            } finally {
                try { CommonIO.Disconnect(); } catch (Exception ignored) {}
            }
            // Copied into a final local because the lambda posted below cannot capture the
            // reassigned error variable.
            final String fErr = error;
            uiPost.post(() -> {
                // Cleared before the toast, on the main thread, only after the worker has already
                // disconnected.
                busy.set(false);
                if (fErr != null) Toast.makeText(this, name + " 실패: " + fErr, Toast.LENGTH_LONG).show();
                else              Toast.makeText(this, name + " 완료", Toast.LENGTH_SHORT).show();
            });
        });
    }

    // ─── Check Card Position ─────────────────────────────────────────────────
    private void handleCheckCardPosition() {
        if (!busy.compareAndSet(false, true)) {
            Toast.makeText(this, R.string.str_task_in_progress, Toast.LENGTH_SHORT).show();
            return;
        }
        exec.execute(() -> {
            // Defaults to "0", so a null strVal with no exception is shown as the no-card message.
            String code  = "0";
            String error = null;
            try {
                CommonIO.Connect();
                Config_Process.ReturnValue res = new Config_Process.ReturnValue();
                Config_Process.sendCFSCmd(res);
                // Trimmed so that a reply with surrounding whitespace, such as " 16", still
                // matches a case label exactly.
                if (res.strVal != null) code = res.strVal.trim();
                Log.d(TAG, "sendCFSCmd code=" + code);
            } catch (Exception e) {
                Log.e(TAG, "Check Card Position 예외", e);
                error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            } finally {
                try { CommonIO.Disconnect(); } catch (Exception ignored) {}
            }
            final String fCode = code;
            final String fErr  = error;
            uiPost.post(() -> {
                busy.set(false);
                if (fErr != null) {
                    Toast.makeText(this, getString(R.string.str_ccp_title) + " 실패: " + fErr,
                            Toast.LENGTH_LONG).show();
                } else {
                    String msg = cardStatusMessage(fCode);
                    AlertDialog.Builder dlg = new AlertDialog.Builder(this)
                            .setTitle(R.string.str_ccp_title)
                            .setMessage(msg)
                            .setPositiveButton("OK", (d, w) -> d.dismiss());
                    // The dialog appears only when there was no error; on failure, a long toast
                    // carrying the error text is shown instead.
                    showWhiteDialog(dlg);
                }
            });
        });
    }

    /**
     * Maps the trimmed status string to a label by exact text match. Any other value, such as "8"
     * or a non-numeric reply, falls to the default and is shown as the unknown-status text with
     * the raw code in parentheses.
     */
    private String cardStatusMessage(String code) {
        switch (code) {
            case "0":   return getString(R.string.str_no_card);
            case "1":   return getString(R.string.str_input_feeder);
            case "2":   return getString(R.string.str_stacker);
            case "4":   return getString(R.string.str_manual_feeder);
            case "6":   return getString(R.string.str_auto_feed_manual);
            case "16":  return getString(R.string.str_inside_printer);
            case "18":  return getString(R.string.str_auto_feed_inside);
            case "128": return getString(R.string.str_ic_contact_pos);
            case "130": return getString(R.string.str_auto_feed_ic);
            // The message for "144" joins the texts used for "16" and "128" with " + ".
            case "144": return getString(R.string.str_inside_printer) + " + " + getString(R.string.str_ic_contact_pos);
            case "146": return getString(R.string.str_auto_feed_inside_ic);
            default:    return getString(R.string.str_unknown_status) + " (" + code + ")";
        }
    }

    // ─── 인터페이스 ───────────────────────────────────────────────────────────
    @FunctionalInterface
    private interface HwTask { void run() throws Exception; }
}
