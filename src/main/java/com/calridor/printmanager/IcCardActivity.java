/*
 * Drives an IC card reader from buttons: inserting a card, making contact, powering the chosen
 * slot on and off, sending one APDU, and ejecting. Each button hands its call to a single
 * background thread. That thread connects, runs the library call, and disconnects in a finally
 * block, then posts a toast and any hex result back to the main thread. A shared busy flag is set
 * before a job is queued and cleared only in that posted callback. So at most one hardware
 * operation runs at a time, and later taps are refused with a toast.
 */
package com.calridor.printmanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import brivara.pointmanlib.PrinterIO.CommonIO;
import brivara.pointmanlib.PrinterIO.CommonUtils;
import brivara.pointmanlib.PrinterIO.IC_Process;
import brivara.pointmanlib.PrinterIO.Other_Process;
import brivara.pointmanlib.PrinterIO.Print_Process;
import brivara.pointmanlib.PrinterIO.PrinterErrorMessage;

public class IcCardActivity extends BaseNavActivity {

    private static final String TAG = "IcCardActivity";

    // ===== Views =====
    private RadioGroup rgVariant;
    private EditText etAtr;
    private EditText etApduInput;
    private EditText etApduOutput;

    // ===== IC slot =====
    private int slot = 0;

    // ===== async =====
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    /**
     * Posts results back to the main thread, since views and toasts are touched only there.
     */
    private final Handler uiPost = new Handler(Looper.getMainLooper());
    /**
     * True from a successful compareAndSet in a click handler until the worker's posted callback
     * resets it; every hardware path checks it first.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);

    /**
     * Hopper number passed to Other_Process.InsertCard.
     */
    private static final int HOPPER_DEFAULT = 1;
    /**
     * Timeout in milliseconds passed to the power on, power off and APDU calls.
     */
    private static final int TIMEOUT_MS = 5000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ic);

        setupNav();

        bindViews();
        setupVariantRadioGroup();
        setupButtons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow drops queued jobs and interrupts the running one; without it the executor's
        // worker thread would outlive the activity.
        exec.shutdownNow();
    }

    private void bindViews() {
        rgVariant = findViewById(R.id.rg_ic_variant);
        etAtr = findViewById(R.id.et_atr);
        etApduInput = findViewById(R.id.et_ic_apdu_input);
        etApduOutput = findViewById(R.id.et_ic_apdu_output);

        // APDU出力フィールドの設定 - 編集不可
        etApduOutput.setFocusable(false);
        etApduOutput.setClickable(false);
        etApduOutput.setLongClickable(false);
        etApduOutput.setCursorVisible(false);
        etApduOutput.setKeyListener(null);
        
        // ATRフィールドの設定 - 編集不可
        etAtr.setFocusable(false);
        etAtr.setClickable(false);
        etAtr.setLongClickable(false);
        etAtr.setCursorVisible(false);
        etAtr.setKeyListener(null);
    }

    private void setupVariantRadioGroup() {
        // Maps the checked radio button to the slot used by power on, power off and APDU:
        // rb_ic_id1 to 0, rb_mobile_id111 to 1, rb_sam_slot to 2; any other id leaves slot
        // unchanged, and it starts at 0 before any check.
        rgVariant.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.rb_ic_id1) {
                slot = 0;
            } else if (checkedId == R.id.rb_mobile_id111) {
                slot = 1;
            } else if (checkedId == R.id.rb_sam_slot) {
                slot = 2;
            }
            Log.d(TAG, "IC slot=" + slot);
        });
    }

    /**
     * Insert, contact, power off and eject go through hwCmd, which reports only success or
     * failure, while power on and APDU have their own handlers because they display a hex
     * response; slot is read when the task runs on the worker thread.
     */
    private void setupButtons() {
        // Insert Card
        findViewById(R.id.btn_ic_insert_card).setOnClickListener(v ->
                hwCmd("Insert Card", () -> Other_Process.InsertCard(HOPPER_DEFAULT))
        );

        // IC Contact
        findViewById(R.id.btn_ic_contact).setOnClickListener(v ->
                hwCmd("IC Contact", () -> IC_Process.ContactCard())
        );

        // Power On
        findViewById(R.id.btn_power_on).setOnClickListener(v -> handlePowerOn());

        // Send APDU
        findViewById(R.id.btn_ic_send_apdu).setOnClickListener(v -> handleApduSend());

        // Power Off
        findViewById(R.id.btn_power_off).setOnClickListener(v ->
                hwCmd("Power Off", () -> IC_Process.IC_PowerOff(slot, TIMEOUT_MS))
        );

        // Eject Card
        findViewById(R.id.btn_ic_eject_card).setOnClickListener(v ->
                hwCmd("Eject Card", () -> Print_Process.sendREHCmd(Print_Process.REHOption.FRONT_EJECT))
        );
    }

    // ===== Power On =====
    private void handlePowerOn() {
        // Claims the busy flag atomically; if another job holds it the tap is refused and nothing
        // is queued.
        if (!busy.compareAndSet(false, true)) {
            toast(getString(R.string.str_operation_in_progress));
            return;
        }

        // The 128-byte buffer is handed to IC_PowerOn, but the ATR that is shown is copied from
        // PrinterErrorMessage.rxData, not from this array.
        final int atrLen = 128;
        final byte[] atrData = new byte[atrLen];

        exec.execute(() -> {
            String err = null;
            String atrHex = null;

            try {
                CommonIO.Connect();

                int rc = IC_Process.IC_PowerOn(slot, atrData, TIMEOUT_MS);

                Log.d(TAG, "IC_PowerOn rc=" + rc + " rxlen=" + PrinterErrorMessage.rxlen);

                // Three outcomes: rc 0 with data gives the ATR hex, e.g. rxlen 3 copies
                // rxData[0..2] into a 3-byte array for toHexString; rc 0 with rxlen 0 leaves err
                // and atrHex both null, reported as complete without ATR; nonzero rc becomes an
                // error string carrying the code.
                if (rc == 0 && PrinterErrorMessage.rxlen > 0) {
                    byte[] atr = new byte[PrinterErrorMessage.rxlen];
                    System.arraycopy(PrinterErrorMessage.rxData, 0, atr, 0, PrinterErrorMessage.rxlen);
                    atrHex = CommonUtils.toHexString(atr);
                } else if (rc != 0) {
                    err = "Power On 실패 (rc=" + rc + ")";
                }

            } catch (Exception e) {
                Log.e(TAG, "Power On 예외", e);
                // Falls back to the exception's class name when it has no message, so the toast
                // never shows null.
                err = (e.getMessage() != null) ? e.getMessage() : e.getClass().getSimpleName();
            } finally {
                // Disconnect runs even after a failure so the next job can Connect afresh; its own
                // exceptions are dropped so they can't replace the real error.
                try { CommonIO.Disconnect(); } catch (Exception ignore) {}
            }

            final String finalErr = err;
            final String finalAtr = atrHex;

            uiPost.post(() -> {
                // Busy is cleared on the main thread only after the outcome is known, so a new tap
                // cannot start a job while this result is still pending.
                busy.set(false);
                if (finalErr != null) {
                    toast(getString(R.string.str_power_on_failed) + finalErr);
                } else if (finalAtr != null) {
                    etAtr.setText(finalAtr);
                    toast(getString(R.string.str_power_on_complete));
                } else {
                    toast(getString(R.string.str_power_on_complete_no_atr));
                }
            });
        });
    }

    // ===== Send APDU =====
    private void handleApduSend() {
        // Input is trimmed, parsed and validated on the main thread before the busy flag is
        // claimed, so a bad entry never ties up the reader.
        String hex = (etApduInput.getText() == null) ? "" : etApduInput.getText().toString().trim();
        if (TextUtils.isEmpty(hex)) {
            toast(getString(R.string.str_enter_apdu_data));
            return;
        }

        final byte[] sendData;
        try {
            // Any exception from hexToByteArray is treated as bad hex; a null or empty result is
            // rejected separately below.
            sendData = CommonUtils.hexToByteArray(hex);
        } catch (Exception e) {
            toast(getString(R.string.str_invalid_hex_format));
            return;
        }

        if (sendData == null || sendData.length == 0) {
            toast(getString(R.string.str_empty_hex_data));
            return;
        }

        if (!busy.compareAndSet(false, true)) {
            toast(getString(R.string.str_operation_in_progress));
            return;
        }

        // The 256-byte receive buffer is passed to IC_APDU, but as with power on the response that
        // is shown comes from PrinterErrorMessage.rxData.
        final byte[] recvData = new byte[256];

        exec.execute(() -> {
            String err = null;
            String resp = null;

            try {
                CommonIO.Connect();

                int rc = IC_Process.IC_APDU(slot, sendData, sendData.length, recvData, TIMEOUT_MS);

                Log.d(TAG, "IC_APDU rc=" + rc + " rxlen=" + PrinterErrorMessage.rxlen);

                if (rc == 0 && PrinterErrorMessage.rxlen > 0) {
                    byte[] out = new byte[PrinterErrorMessage.rxlen];
                    System.arraycopy(PrinterErrorMessage.rxData, 0, out, 0, PrinterErrorMessage.rxlen);
                    resp = CommonUtils.toHexString(out);
                } else if (rc != 0) {
                    err = "APDU 실패 (rc=" + rc + ")";
                }

            } catch (Exception e) {
                Log.e(TAG, "APDU 예외", e);
                err = (e.getMessage() != null) ? e.getMessage() : e.getClass().getSimpleName();
            } finally {
                try { CommonIO.Disconnect(); } catch (Exception ignore) {}
            }

            final String finalErr = err;
            final String finalResp = resp;

            uiPost.post(() -> {
                busy.set(false);
                if (finalErr != null) {
                    toast("APDU 실패: " + finalErr);
                } else if (finalResp != null) {
                    // Replaces the output field with the new response; a failed or empty exchange
                    // leaves the previous response visible.
                    etApduOutput.setText(finalResp);
                    toast(getString(R.string.str_apdu_response_received));
                } else {
                    toast(getString(R.string.str_apdu_complete_no_response));
                }
            });
        });
    }

    // ===== Generic hw cmd =====
    @FunctionalInterface
    private interface HwTask { void run() throws Exception; }

    /**
     * Runs any HwTask between Connect and Disconnect on the worker thread; success is judged only
     * by the absence of an exception, and the title prefixes the result toast either way.
     */
    private void hwCmd(String title, HwTask task) {
        if (!busy.compareAndSet(false, true)) {
            toast(getString(R.string.str_operation_in_progress));
            return;
        }

        exec.execute(() -> {
            String err = null;
            try {
                CommonIO.Connect();
                task.run();
            } catch (Exception e) {
                Log.e(TAG, title + " 예외", e);
                err = (e.getMessage() != null) ? e.getMessage() : e.getClass().getSimpleName();
            } finally {
                try { CommonIO.Disconnect(); } catch (Exception ignore) {}
            }

            final String finalErr = err;
            uiPost.post(() -> {
                busy.set(false);
                if (finalErr != null) toast(title + " 실패: " + finalErr);
                else toast(title + " 완료");
            });
        });
    }

    private void toast(String s) {
        // Short toast on this activity's context; every caller reaches it on the main thread.
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}
