package com.calridor.printmanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import brivara.pointmanlib.PrinterIO.CommonIO;
import brivara.pointmanlib.PrinterIO.CommonUtils;
import brivara.pointmanlib.PrinterIO.Config_Process;
import brivara.pointmanlib.PrinterIO.Other_Process;
import brivara.pointmanlib.PrinterIO.Print_Process;
import brivara.pointmanlib.PrinterIO.RF_Process;

/**
 * RfCardActivity
 * <p>
 * RF Card 테스트 화면.
 * <p>
 * Card Type → right-column button layout:
 * MIFARE / 15693 :  [Read]    ○ Block Write #[_]
 * Type B / Type A / Desfire 4 : [Send APDU]  ApduInput enabled
 */
public class RfCardActivity extends BaseNavActivity {

    private static final String TAG = "RfCardActivity";

    // ── Card-type IDs ─────────────────────────────────────────────────────────
    private static final int CARD_MIFARE = 0;
    private static final int CARD_TYPE_A = 1; // Type A
    private static final int CARD_TYPE_B = 2;// Type B
    private static final int CARD_15693 = 3;
    private static final int CARD_DESFIRE = 4;

    // ── Hopper default ────────────────────────────────────────────────────────
    private static final int HOPPER_DEFAULT = 1;

    // ── View references ───────────────────────────────────────────────────────
    private RadioGroup rgRow1;
    private RadioGroup rgRow2;
    private EditText etUid;
    private EditText etBlockWrite;
    private EditText etApduInput;
    private TextView tvResponse;
    // Dynamic label that changes to Read/Send APDU based on card type
    private TextView tvApduBtnLabel;

    /** The view around Btn_BlockWrite – enabled/disabled with alpha. */
    private View btnBlockWriteView;

    // ── State ─────────────────────────────────────────────────────────────────
    private int currentCardType = CARD_MIFARE;
    private boolean isRadioUpdating = false;

    // ── Threading ─────────────────────────────────────────────────────────────
    private final ExecutorService exec    = Executors.newSingleThreadExecutor();
    /**
     * Results are posted to the main looper because views and toasts are touched only on the main
     * thread.
     */
    private final Handler         uiPost  = new Handler(Looper.getMainLooper());
    private final AtomicBoolean   busy    = new AtomicBoolean(false);

    // =========================================================================
    // Lifecycle
    // =========================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rf);
        setupNav();
        bindViews();
        setupCardTypeRadioGroup();
        setupButtons();
        // Apply UI for the pre-selected card type (MIFARE) so ApduInput and
        // right-column buttons are in the correct state before the user interacts.
        applyCardType(CARD_MIFARE);    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupts a running task. Its finally block still disconnects.
        exec.shutdownNow();
    }

    // =========================================================================
    // View binding
    // =========================================================================

    private void bindViews() {
        rgRow1             = findViewById(R.id.rg_rf_row1);
        rgRow2             = findViewById(R.id.rg_rf_row2);
        etUid              = findViewById(R.id.et_rf_uid);
        etBlockWrite       = findViewById(R.id.et_rf_block_write);
        etApduInput        = findViewById(R.id.et_rf_apdu_input);
        tvResponse         = findViewById(R.id.tv_rf_response);
        btnBlockWriteView  = findViewById(R.id.btn_block_write);
        // Btn_RF_ReadSend is a ViewGroup;
        // find the TextView child so we can swap its label in applyCardType().
        tvApduBtnLabel     = findFirstTextView(
                (ViewGroup) findViewById(R.id.btn_rf_send_apdu));

        // UID is filled in after a power-on command – never user-typed.
        setReadOnly(etUid);

        // Pre-fill write and APDU fields with defaults so the screen is ready
        // to use immediately without the operator having to type.
        etBlockWrite.setText(DEFAULT_WRITE_HEX);
        etApduInput.setText(DEFAULT_APDU_HEX);
    }

    /**
     * Depth-first search for the first TextView inside {@code parent}.
     * Used to locate Btn_RF_ReadSend's label so it can be updated at runtime.
     */
    private TextView findFirstTextView(ViewGroup parent) {
        if (parent == null) return null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Button and EditText also extend TextView, so the first of any of these, in
            // depth-first order, is returned.
            if (child instanceof TextView) return (TextView) child;
            if (child instanceof ViewGroup) {
                TextView found = findFirstTextView((ViewGroup) child);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Makes an EditText non-editable and completely inaccessible to user input. */
    private void setReadOnly(EditText et) {
        et.setFocusable(false);
        et.setClickable(false);
        et.setLongClickable(false);
        et.setCursorVisible(false);
        // Without a key listener the field ignores typed input, while setText still updates it.
        et.setKeyListener(null);
    }

    // =========================================================================
    // Card-type radio group
    // =========================================================================

    private void setupCardTypeRadioGroup() {
        rgRow1.setOnCheckedChangeListener((group, checkedId) -> {
            // NO_ID arrives when the group is cleared. Nothing is reset in that case.
            if (checkedId == View.NO_ID) return;
            // Clear UID and response whenever the card type changes so stale data
            // from the previous selection is not left on screen.
            etUid.setText("");
            tvResponse.setText("");
            if      (checkedId == R.id.rb_mifare)  applyCardType(CARD_MIFARE);
            else if (checkedId == R.id.rb_15693)   applyCardType(CARD_15693);
            else if (checkedId == R.id.rb_rf_a)    applyCardType(CARD_TYPE_A);
            else if (checkedId == R.id.rb_rf_b)    applyCardType(CARD_TYPE_B);
            else if (checkedId == R.id.rb_desfire) applyCardType(CARD_DESFIRE);
        });
    }

    /**
     * 32 hex chars, i.e. 16 bytes, the same width as the 16-byte block read.
     */
    private static final String DEFAULT_WRITE_HEX  = "33323130303030303030303030303030";
    private static final String DEFAULT_APDU_HEX   = "00A4040007A0000000030000";

    /**
     * Immediate UI response to a card-type change.
     * Called on every radio selection so the screen reacts before any hardware call.
     */
    private void applyCardType(int type) {
        currentCardType = type;
        // True only for MIFARE and 15693. The click dispatch in setupButtons tests the same two
        // types and must stay in sync.
        boolean isMifareLine = (type == CARD_MIFARE || type == CARD_15693);

        // Swap "Send APDU" button label between Read / Send APDU
        if (tvApduBtnLabel != null) {
            tvApduBtnLabel.setText(getString(
                    isMifareLine ? R.string.str_mifare_read : R.string.str_send_apdu_label));
        }

        // BlockWrite group: active for MIFARE and 15693; disabled/grayed for all others.
        if (btnBlockWriteView != null) {
            btnBlockWriteView.setEnabled(isMifareLine);
            btnBlockWriteView.setAlpha(isMifareLine ? 1f : 0.4f);
        }
        etBlockWrite.setEnabled(isMifareLine);
        etBlockWrite.setAlpha(isMifareLine ? 1f : 0.4f);

        // APDU input: active for Type B / Type A / Desfire 4; grayed for MIFARE / 15693.
        etApduInput.setEnabled(!isMifareLine);
        // Alpha is the inverse of the write controls, so exactly one of the two input groups looks
        // active.
        etApduInput.setAlpha(isMifareLine ? 0.4f : 1f);

        android.util.Log.d(TAG, "cardType=" + type + " isMifareLine=" + isMifareLine);
    }

    // =========================================================================
    // Button wiring
    // =========================================================================

    private void setupButtons() {
        // Rows 1-3 ── card hopper and power
        findViewById(R.id.btn_rf_insert_card).setOnClickListener(v ->
                hwCmd("Insert Card", () -> Other_Process.InsertCard(HOPPER_DEFAULT)));

        findViewById(R.id.btn_rf_move_contactless).setOnClickListener(v ->
                hwCmd("Move Contactless", () -> RF_Process.sendRMPCmd(new Config_Process.ReturnValue())));

        findViewById(R.id.btn_rf_power_on).setOnClickListener(v -> handlePowerOn());

        findViewById(R.id.btn_rf_power_off).setOnClickListener(v ->
                hwCmd("Power Off", () -> RF_Process.sendRF_PowerOffCmd(new Config_Process.ReturnValue())));

        // Row 4 ── Write
        findViewById(R.id.btn_block_write).setOnClickListener(v -> handleWrite());

        // Row 5 ── Read (MIFARE / 15693) / Send APDU (other card types)  +  Eject
        findViewById(R.id.btn_rf_send_apdu).setOnClickListener(v -> {
            // The same split as isMifareLine in applyCardType: Read for MIFARE and 15693, APDU for
            // every other type.
            if (currentCardType == CARD_MIFARE || currentCardType == CARD_15693)
                handleRead();
            else
                handleApduSend();
        });
        findViewById(R.id.btn_rf_eject_card).setOnClickListener(v ->
                hwCmd("Eject Card", () -> Print_Process.sendREHCmd(Print_Process.REHOption.FRONT_EJECT)));
    }

    // =========================================================================
    // RF operation handlers
    // =========================================================================

    /**
     * Power On (ATS / card activate).
     * Opens connection, sends RF power-on, shows the response from offset 22
     * onward as the UID, then closes the connection.
     */
    private void handlePowerOn() {
        // Taking busy before submitting means at most one hardware command is in flight. Every
        // path of the task must reach the posted runnable that clears it.
        if (!busy.compareAndSet(false, true)) {
            toast(getString(R.string.str_operation_in_progress));
            return;
        }
        exec.execute(() -> {
            String errorMsg = null;
            String result   = null;
            try {
                CommonIO.Connect();
                Config_Process.ReturnValue prc = new Config_Process.ReturnValue();
                int        retContactLess = RF_Process.sendRF_PowerOnCmd(prc);
                android.util.Log.d(TAG, "PowerOn rc=" + retContactLess + " strVal=" + prc.strVal);
                if (retContactLess == 0) {
// strVal 전체 길이로 안전하게 처리
                    if (prc.strVal != null && prc.strVal.length() > 22) {
                        result = prc.strVal.substring(22);
                    } else if (prc.strVal != null) {
                        result = prc.strVal;
                    }
                } else {
                    errorMsg = "Power On 실패 (rc=" + retContactLess + ")";
                }
            } catch (Exception e) {
                android.util.Log.e(TAG, "Power On 예외", e);
                // getMessage() can be null, so the class name is the fallback to keep the toast
                // non-empty.
                errorMsg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            } finally {
                // Disconnect runs on every path, including a failed Connect. Its own exception is
                // swallowed so the error already recorded is the one reported.
                try { CommonIO.Disconnect(); } catch (Exception ignored) {}
            }

            final String finalErr  = errorMsg;
            final String finalUid  = result;
            uiPost.post(() -> {
                // busy is cleared only on the main thread after the outcome is shown, so a tap
                // that arrives before the result shows is rejected rather than queued.
                busy.set(false);
                if (finalErr != null) {
                    toast(getString(R.string.str_power_on_failed) + finalErr);
                } else {
                    if (finalUid != null) etUid.setText(finalUid);
                    toast(getString(R.string.str_power_on_complete));
                }
            });
        });
    }

    /**
     * Read - MIFARE / 15693.
     *   1. CommonIO.Connect()
     *   2. sendRF_PowerOnCmd
     *   3. sleep(200ms) + sendRF_Authenticate1_Cmd
     *   4. sleep(200ms) + sendRF_Authenticate2_Cmd
     *   5. sleep(200ms) + SendRecvData(read block 0x05)
     *   6. CommonIO.Disconnect()
     */
    private void handleRead() {
        if (!busy.compareAndSet(false, true)) {
            toast(getString(R.string.str_operation_in_progress));
            return;
        }
        exec.execute(() -> {
            String errorMsg = null;
            String result   = null;
            try {
                CommonIO.Connect();
                Config_Process.ReturnValue prc = new Config_Process.ReturnValue();

                // ① Power On
                int rc = RF_Process.sendRF_PowerOnCmd(prc);
                // Any non-zero rc ends the chain, so later auth and read commands are not sent.
                if (rc != 0) {
                    errorMsg = "Power On 실패 (rc=" + rc + ")";
                } else {
                    // Each 200 ms pause runs on the exec thread, never the UI thread. An interrupt
                    // from shutdownNow surfaces here as an exception and is caught below.
                    Thread.sleep(200);
                    // ② Authenticate 1
                    rc = RF_Process.sendRF_Authenticate1_Cmd(prc);
                    if (rc != 0) {
                        errorMsg = "Auth1 실패 (rc=" + rc + ")";
                    } else {
                        Thread.sleep(200);
                        // ③ Authenticate 2
                        rc = RF_Process.sendRF_Authenticate2_Cmd(prc);
                        if (rc != 0) {
                            errorMsg = "Auth2 실패 (rc=" + rc + ")";
                        } else {
                            Thread.sleep(200);
                            // ④ Block Read - block 0x05
                            byte[] mfReadPacket = {(byte)0xFF, (byte)0xB0, 0x00, 0x05, 0x10};
                            byte[] rsp = new byte[128];
                            int rspLen = CommonIO.SendRecvData(buildRfPacket((byte)0x04,mfReadPacket), rsp, 10000);
                            // 27 bytes make 54 hex chars, so substring(22, 54) stays in range. It
                            // skips 11 response bytes and keeps 16 bytes (32 chars), which matches
                            // the 0x10 length requested in mfReadPacket.
                            if (rspLen >= 27) {
                                result = toHex(rsp, rspLen).substring(22, 54);
                            } else {
                                errorMsg = "Read 응답 짧음 (len=" + rspLen + ")";
                            }
                        }
                    }
                }
            } catch (Exception e) {
                android.util.Log.e(TAG, "Read 예외", e);
                errorMsg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            } finally {
                try { CommonIO.Disconnect(); } catch (Exception ignored) {}
            }

            final String finalErr = errorMsg;
            final String finalRes = result;
            uiPost.post(() -> {
                busy.set(false);
                if (finalErr != null) toast(finalErr);
                else { tvResponse.setText(finalRes); toast(getString(R.string.str_read_complete)); }
            });
        });
    }

    /**
     * Write - MIFARE / 15693.
     *   1. CommonIO.Connect()
     *   2. sendRF_Authenticate1_Cmd
     *   3. sleep(200ms)
     *   4. sendRF_Authenticate2_Cmd
     *   5. sleep(200ms)
     *   6. SendRecvData(write block 0x05)
     *   7. CommonIO.Disconnect()
     */
    private void handleWrite() {
        // All input checks run on the main thread before busy is taken, so bad input never
        // occupies the worker.
        String hexStr = etBlockWrite.getText() == null ? ""
                : etBlockWrite.getText().toString().trim();
        // "N/A" is treated the same as an empty field.
        if (TextUtils.isEmpty(hexStr) || "N/A".equalsIgnoreCase(hexStr)) {
            toast(getString(R.string.str_enter_write_data));
            return;
        }
        byte[] data;
        try {
            data = CommonUtils.hexToByteArray(hexStr);
        } catch (Exception e) {
            toast(getString(R.string.str_invalid_hex_format));
            return;
        }
        // A null or zero-length parse result is rejected, so the write payload always carries at
        // least one byte.
        if (data == null || data.length == 0) { toast(getString(R.string.str_empty_hex_data)); return; }

        if (!busy.compareAndSet(false, true)) {
            toast(getString(R.string.str_operation_in_progress));
            return;
        }
        exec.execute(() -> {
            String errorMsg = null;
            try {
                CommonIO.Connect();
                Config_Process.ReturnValue prc = new Config_Process.ReturnValue();

                // ① Authenticate 1
                int rc = RF_Process.sendRF_Authenticate1_Cmd(prc);
                if (rc != 0) {
                    errorMsg = "Auth1 실패 (rc=" + rc + ")";
                } else {
                    Thread.sleep(200);
                    // ② Authenticate 2
                    rc = RF_Process.sendRF_Authenticate2_Cmd(prc);
                    if (rc != 0) {
                        errorMsg = "Auth2 실패 (rc=" + rc + ")";
                    } else {
                        Thread.sleep(200);
                        // ③ Block Write - block 0x05
                        byte[] payload = new byte[5 + data.length];
                        payload[0] = (byte)0xFF; payload[1] = (byte)0xD6;
                        payload[2] = 0x00;       payload[3] = 0x05;
                        // Header plus data: a 16-byte input gives a 21-byte payload with this byte
                        // = 16, and a 45-byte packet.
                        payload[4] = (byte)data.length;
                        System.arraycopy(data, 0, payload, 5, data.length);
                        byte[] rsp = new byte[128];
                        int rspLen = CommonIO.SendRecvData(buildRfPacket((byte)0x0A,payload), rsp, 10000);
                        // A missing response fails, and so does a status word other than 90 00,
                        // the last two data bytes before ETX and BCC.
                        if (rspLen <= 0) {
                            errorMsg = "Write 응답 없음";
                        } else if (rspLen < 4 || (rsp[rspLen - 4] & 0xFF) != 0x90 || rsp[rspLen - 3] != 0x00) {
                            errorMsg = "Write 실패 (" + toHex(rsp, rspLen) + ")";
                        }
                    }
                }
                android.util.Log.d(TAG, "Write rc=" + (errorMsg == null ? "OK" : errorMsg));
            } catch (Exception e) {
                android.util.Log.e(TAG, "Write 예외", e);
                errorMsg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            } finally {
                try { CommonIO.Disconnect(); } catch (Exception ignored) {}
            }

            final String finalErr = errorMsg;
            uiPost.post(() -> {
                busy.set(false);
                if (finalErr != null) toast(finalErr);
                else toast(getString(R.string.str_write_complete));
            });
        });
    }

    /**
     * Send APDU - Type B / Type A / Desfire 4.
     * Wraps the APDU from ApduInput in an RF packet and shows the response data.
     */
    private void handleApduSend() {
        String hexStr = etApduInput.getText() == null ? ""
                : etApduInput.getText().toString().trim();
        // The same checks as handleWrite: empty, unparsable and zero-length input is rejected
        // before busy is taken.
        if (TextUtils.isEmpty(hexStr)) { toast(getString(R.string.str_enter_apdu_data)); return; }
        byte[] apdu;
        try {
            apdu = CommonUtils.hexToByteArray(hexStr);
        } catch (Exception e) {
            toast(getString(R.string.str_invalid_hex_format));
            return;
        }
        if (apdu == null || apdu.length == 0) { toast(getString(R.string.str_empty_hex_data)); return; }

        if (!busy.compareAndSet(false, true)) {
            toast(getString(R.string.str_operation_in_progress));
            return;
        }
        exec.execute(() -> {
            String errorMsg = null;
            String result   = null;
            try {
                CommonIO.Connect();
                byte[] pkt = new byte[5+apdu.length];
                pkt[0] = (byte)0xFF;
                pkt[1] = 0x44;
                pkt[2] = 0x00;
                pkt[3] = 0x00;
                // Length as one byte, so an APDU over 255 bytes wraps here.
                pkt[4] = (byte)apdu.length;

                System.arraycopy(apdu, 0, pkt, 5, apdu.length);

                byte[] rsp = new byte[128];
                int rspLen = CommonIO.SendRecvData(buildRfPacket((byte)0x04,pkt), rsp, 10000);
                android.util.Log.d(TAG, "APDU len=" + rspLen);
                // At least 12 bytes make at least 24 hex chars, so both substring(22) calls below
                // stay in range.
                if (rspLen >= 12) {
                    // Masking gives an unsigned count of 0..255. The data window is 22 + 2 * count
                    // hex chars, e.g. rsp[2] = 0x05 gives end = 32, showing 5 bytes after the
                    // 11-byte header.
                    int dataLen = (rsp[2] & 0xFF);
                    int end = 22 + dataLen * 2;

                    String hex = toHex(rsp, rspLen);

                    // end 영역 초과하면 예외 발생 → 안전하게 범위 체크
                    if (end <= hex.length()) {
                        result = hex.substring(22, end);
                    } else {
                        // fallback: 가능한 만큼만 잘라서 사용
                        result = hex.substring(22);
                    }
                } else {
                    errorMsg = "APDU 응답 없음 (len=" + rspLen + ")";
                }
            } catch (Exception e) {
                android.util.Log.e(TAG, "APDU 예외", e);
                errorMsg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            } finally {
                try { CommonIO.Disconnect(); } catch (Exception ignored) {}
            }

            final String finalErr = errorMsg;
            final String finalRes = result;
            uiPost.post(() -> {
                busy.set(false);
                if (finalErr != null) toast(finalErr);
                else { tvResponse.setText(finalRes); toast(getString(R.string.str_apdu_response_received)); }
            });
        });
    }

    // =========================================================================
    // Hardware-command helper
    // =========================================================================

    /** Task that returns an int status code (0 = OK). */
    @FunctionalInterface private interface IntTask  { int  run() throws Exception; }
    /** Task that returns nothing – we assume success if no exception is thrown. */
    @FunctionalInterface private interface VoidTask { void run() throws Exception; }

    /**
     * Execute a hardware-only task on the exec thread:
     * Connect, run the command, report a non-zero rc or exception, Disconnect.
     *
     * @param label Human-readable command name (used in log and error messages).
     * @param cmd   SDK lambda that performs ONLY the hardware call and returns rc.
     */
    private void hwCmd(String label, IntTask cmd) {
        if (!busy.compareAndSet(false, true)) {
            toast(getString(R.string.str_operation_in_progress));
            return;
        }
        exec.execute(() -> {
            String errorMsg;
            try {
                CommonIO.Connect();
                int rc = cmd.run();
                android.util.Log.d(TAG, label + " rc=" + rc);
                // Any non-zero rc is a failure. A VoidTask always yields 0, so only an exception
                // fails it.
                errorMsg = (rc != 0) ? label + " 실패 (rc=" + rc + ")" : null;
            } catch (Exception e) {
                android.util.Log.e(TAG, label + " 예외", e);
                errorMsg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            } finally {
                try { CommonIO.Disconnect(); } catch (Exception ignored) {}
            }
            final String fErr = errorMsg;
            uiPost.post(() -> {
                busy.set(false);
                if (fErr != null) toast(fErr);
                else toast(label + " 완료");
            });
        });
    }

    /** Overload for SDK commands that return void – success = no exception. */
    private void hwCmd(String label, VoidTask cmd) {
        // Adapts a void call to IntTask with rc 0, so busy handling and Connect/Disconnect stay in
        // one place.
        hwCmd(label, () -> { cmd.run(); return 0; });
    }

    // =========================================================================
    // Utilities
    // =========================================================================

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /** Wraps {@code payload} in an RF pass-through packet; the BCC is the XOR of bytes 11..ETX. */
    private static byte[] buildRfPacket(byte sequence, byte[] payload) {
        // The packet is 24 bytes plus the payload: an 11-byte header (0..10), 10 bytes (11..20),
        // the payload from 21, then ETX, BCC and 0x0D. For the 5-byte read payload that is 29
        // bytes, with ETX at 26, BCC at 27 and 0x0D at 28.
        byte[] packet = new byte[24+payload.length];
        packet[0] = 0x1B;
        packet[1] = 0x26;
        packet[2] = 0x52;
        packet[3] = 0x53;
        packet[4] = 0x43;
        packet[5] = 0x00;
        packet[6] = 0x00;
        packet[7] = 0x00;
        // This length field is 14 plus the payload, e.g. 19 for a 5-byte payload. The byte cast
        // wraps for payloads over 241 bytes.
        packet[8] = (byte)(14+payload.length);
        packet[9] = 0x05;
        packet[10] = 0x02;
        packet[11] = 0x6F;
        // Payload length as one byte, so a payload over 255 bytes wraps here.
        packet[12] = (byte)payload.length;
        packet[13] = 0x00;
        packet[14] = 0x00;
        packet[15] = 0x00;
        packet[16] = 0x00;
        packet[17] = sequence;
        packet[18] = 0x00;
        packet[19] = 0x00;
        packet[20] = 0x00;
        System.arraycopy(payload, 0, packet, 21, payload.length);
        packet[21+payload.length] = 0x03;
        byte bcc = 0;
        // The XOR starts at byte 11 and includes the ETX byte. Any change to the header size or to
        // the ETX position must move both bounds.
        for(int index=11; index<=21+payload.length ; index++)
        {
            bcc = (byte)(bcc ^ packet[index]);
        }
        packet[22+payload.length] = bcc;
        packet[23+payload.length]  = 0x0D;
        return packet;
    }

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    /**
     * Two uppercase hex chars per byte, e.g. {0x0A, 0xFF} gives "0AFF". len must not exceed
     * data.length.
     */
    private static String toHex(byte[] data, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++) {
            // Masking after the shift discards the sign bits that a negative byte carries into the
            // shift.
            sb.append(HEX[(data[i] >> 4) & 0x0F]);
            sb.append(HEX[data[i] & 0x0F]);
        }
        return sb.toString();
    }
}
