/*
 * Runs magnetic-stripe encoding and decoding, plus card insert and eject, from one screen.
 * Listeners keep the on/off state, auto-sample mode, coercivity and three track checkboxes. The
 * action buttons turn the checked boxes into a track bitmask and hand the work to a single-thread
 * executor. A shared busy flag lets only one hardware job run at a time. Each job connects, makes
 * its library call and disconnects in a finally block, then posts back to the main looper, which
 * clears busy, shows a toast and writes decoded text into the read-only B fields.
 */
package com.calridor.printmanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import brivara.pointmanlib.PrinterIO.CommonIO;
import brivara.pointmanlib.PrinterIO.MS_Process;
import brivara.pointmanlib.PrinterIO.Other_Process;
import brivara.pointmanlib.PrinterIO.Print_Process;

public class MsCardActivity extends BaseNavActivity {

    private static final String TAG = "MsCardActivity";

    /**
     * Changed only by the ON/OFF buttons and applied once in onCreate; while false, the four
     * action buttons are disabled, so no hardware job can start.
     */
    private boolean msCardEnabled = true;
    private boolean autoEncEnabled = false;   // OFF = 수동, ON = 자동(샘플 적용)
    /**
     * Read only by handleEncode; handleDecode passes the value 2 directly instead of this field.
     */
    private int coercivity = 2;               // 1=LoCo, 2=HiCo

    /**
     * Passed to InsertCard as the hopper argument.
     */
    private static final int HOPPER_DEFAULT = 1;
    private static final int IO_TYPE_DEFAULT = 2;
    /**
     * One bit per track, so a mask such as 0b101 selects tracks 1 and 3; the same mask goes to the
     * library and decides which text fields are filled.
     */
    private static final int TRACK1_BIT = 0b001;
    private static final int TRACK2_BIT = 0b010;
    private static final int TRACK3_BIT = 0b100;


    private RadioGroup rgCardType;
    private View llAutoEncOff, llAutoEncOn;

    private CheckBox cbIso1, cbIso2, cbIso3;
    private EditText etIso1A, etIso1B, etIso2A, etIso2B, etIso3A, etIso3B;

    private View btnMsCardOn, btnMsCardOff;
    private View btnInsertCard, btnEncode, btnEjectCard, btnDecode;

    // 동시에 한 가지 동작만 아래로
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    /**
     * Toasts and EditText updates must run on the main thread, so background jobs post their
     * results through this handler.
     */
    private final Handler uiPost = new Handler(Looper.getMainLooper());
    /**
     * Set by compareAndSet before a job is queued and cleared only inside the posted UI callback.
     * A tap while a job is pending shows the in-progress toast instead of queuing a second job.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);

    // 자동 인코딩용 샘플 트랙 데이터
    private static final byte[] SAMPLE_TRACK1 = {
            57, 71, 69, 90, 52, 72, 39, 46, 53, 76, 39, 50, 35, 80, 59, 48, 89, 72, 33, 91, 68, 79, 66,
            55, 33, 51, 58, 56, 65, 57, 80, 61, 78, 66, 66, 68, 79, 64, 77, 54, 78, 77, 85, 34, 65,
            32, 45, 89, 38, 70, 49, 37, 62, 67, 37, 39, 53, 48, 90, 56, 47, 95, 89, 58, 49, 38, 65
            , 33, 94, 74, 73, 73, 47, 60, 90, 66
    };
    /**
     * In auto mode these arrays are sent as-is and also turned into text with the platform default
     * charset for the A fields.
     */
    private static final byte[] SAMPLE_TRACK2 = {
            51, 51, 52, 57, 50, 53, 51, 55, 58, 48, 52, 56, 57, 48, 58, 59, 56, 55, 60, 49,
            52, 48, 52, 48, 48, 49, 62, 59, 59, 54, 62, 62, 52, 59, 55, 54, 49
    };
    private static final byte[] SAMPLE_TRACK3 = {
            57, 60, 57, 57, 62, 49, 51, 62, 59, 62, 53, 58, 56, 53, 59, 57, 56, 62, 52, 59, 60,
            52, 48, 59, 61, 48, 61, 49, 57, 48, 59, 55, 61, 53, 57, 53, 62, 56, 55, 54, 48, 54,
            58, 53, 52, 49, 48, 53, 58, 49, 55, 49, 50, 60, 50, 54, 49, 53, 53, 58, 58, 53, 52,
            57, 57, 55, 61, 61, 49, 56, 48, 62, 56, 56, 50, 54, 54, 50, 49, 58
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The layout must be inflated before bindViews, or findViewById returns null.
        setContentView(R.layout.activity_ms);
        setupNav();

        bindViews();
        setupOnOffToggle();
        setupCardTypeRadioGroup();
        setupAutoEnc();
        setupIsoCheckBoxes();
        setupActionButtons();

        // Listeners exist by now, but these apply calls are still needed because setting the
        // initial values does not go through the click handlers.
        applyMsCardEnabled(msCardEnabled);
        applyAutoEncState(autoEncEnabled);

        // bindViews checks the boxes before setupIsoCheckBoxes registers listeners, so the row
        // state must be applied once by hand here.
        applyIsoRowState(cbIso1, etIso1A, etIso1B);
        applyIsoRowState(cbIso2, etIso2A, etIso2B);
        applyIsoRowState(cbIso3, etIso3A, etIso3B);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any queued job and interrupts the running one; a library call that ignores
        // interrupts can still run to its end.
        exec.shutdownNow();
    }

    /* ====================== 뷰 바인딩 ====================== */
    private void bindViews() {
        rgCardType = findViewById(R.id.rg_card_type);

        llAutoEncOff = findViewById(R.id.ll_auto_enc_off);
        llAutoEncOn = findViewById(R.id.ll_auto_enc_on);

        cbIso1 = findViewById(R.id.cb_iso1);
        cbIso2 = findViewById(R.id.cb_iso2);
        cbIso3 = findViewById(R.id.cb_iso3);

        etIso1A = findViewById(R.id.et_iso1_a);
        etIso1B = findViewById(R.id.et_iso1_b);
        etIso2A = findViewById(R.id.et_iso2_a);
        etIso2B = findViewById(R.id.et_iso2_b);
        etIso3A = findViewById(R.id.et_iso3_a);
        etIso3B = findViewById(R.id.et_iso3_b);

        btnMsCardOn = findViewById(R.id.btn_ms_card_on);
        btnMsCardOff = findViewById(R.id.btn_ms_card_off);

        btnInsertCard = findViewById(R.id.btn_ms_insert_card);
        btnEncode = findViewById(R.id.btn_ms_encode);
        btnEjectCard = findViewById(R.id.btn_ms_eject_card);
        btnDecode = findViewById(R.id.btn_ms_decode);

        // ISO B열: 읽기 전용
        setReadOnly(etIso1B);
        // The B fields only show decode output and are filled in code, never by typing.
        setReadOnly(etIso2B);
        setReadOnly(etIso3B);

        // 체크박스 기본 ON
        cbIso1.setChecked(true);
        cbIso2.setChecked(true);
        cbIso3.setChecked(true);
    }

    private void setReadOnly(EditText e) {
        // Clearing the key listener and focus stops keyboard input, while setText from code still
        // works.
        e.setFocusable(false);
        e.setClickable(false);
        e.setLongClickable(false);
        e.setCursorVisible(false);
        e.setKeyListener(null);
    }

    /* ====================== MS CARD ON/OFF ====================== */
    private void setupOnOffToggle() {
        btnMsCardOn.setOnClickListener(v -> { msCardEnabled = true; applyMsCardEnabled(true); });
        btnMsCardOff.setOnClickListener(v -> { msCardEnabled = false; applyMsCardEnabled(false); });
    }

    private void applyMsCardEnabled(boolean e) {
        // Dimming to 0.4 marks the inactive toggle; the active one stays at full opacity.
        btnMsCardOn.setAlpha(e ? 1f : 0.4f);
        btnMsCardOff.setAlpha(e ? 0.4f : 1f);

        btnInsertCard.setAlpha(e ? 1f : 0.4f);
        // Disabling, not just dimming, is what stops the handlers from running while MS card mode
        // is off.
        btnInsertCard.setEnabled(e);
        btnEncode.setAlpha(e ? 1f : 0.4f);
        btnEncode.setEnabled(e);
        btnEjectCard.setAlpha(e ? 1f : 0.4f);
        btnEjectCard.setEnabled(e);
        btnDecode.setAlpha(e ? 1f : 0.4f);
        btnDecode.setEnabled(e);
    }

    /* ====================== CARD TYPE (LoCo/HiCo/Auto) ====================== */
    private void setupCardTypeRadioGroup() {
        rgCardType.setOnCheckedChangeListener((group, checkedId) -> {
            // rb_auto maps to the same value as rb_high. Until a button is checked, the field
            // keeps its initial value of 2.
            if (checkedId == R.id.rb_low) coercivity = 1;
            else if (checkedId == R.id.rb_high) coercivity = 2;
            else if (checkedId == R.id.rb_auto) coercivity = 2; // 자동일 때 기본 HiCo
            Log.d(TAG, "coercivity=" + coercivity);
        });
    }

    /* ====================== AUTO ENC ====================== */
    private void setupAutoEnc() {
        View btnAutoEnc = findViewById(R.id.btn_auto_enc);
        btnAutoEnc.setOnClickListener(v -> {
            // Only swaps which panel is visible; handleEncode reads the flag when the job is
            // built.
            autoEncEnabled = !autoEncEnabled;
            applyAutoEncState(autoEncEnabled);
        });
    }

    private void applyAutoEncState(boolean on) {
        llAutoEncOff.setVisibility(on ? View.GONE : View.VISIBLE);
        llAutoEncOn.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    /* ====================== CHECKBOX 동작 ====================== */
    private void setupIsoCheckBoxes() {
        cbIso1.setOnCheckedChangeListener((b, c) -> applyIsoRowState(cbIso1, etIso1A, etIso1B));
        cbIso2.setOnCheckedChangeListener((b, c) -> applyIsoRowState(cbIso2, etIso2A, etIso2B));
        cbIso3.setOnCheckedChangeListener((b, c) -> applyIsoRowState(cbIso3, etIso3A, etIso3B));
    }

    /**
     * Only the A field is disabled, since B is already read-only; B is just dimmed. Unchecking
     * clears both fields, so old input or old decode results do not remain in that row.
     */
    private void applyIsoRowState(CheckBox cb, EditText editA, EditText editB) {
        boolean checked = cb.isChecked();
        editA.setEnabled(checked);
        editA.setAlpha(checked ? 1f : 0.5f);
        editB.setAlpha(checked ? 1f : 0.5f);
        if (!checked) {
            editA.setText("");
            editB.setText("");
        }
    }

    /* ====================== 버튼 로직 ====================== */
    private void setupActionButtons() {
        btnInsertCard.setOnClickListener(v -> handleInsert());
        btnEjectCard.setOnClickListener(v -> handleEject());
        btnEncode.setOnClickListener(v -> handleEncode());
        btnDecode.setOnClickListener(v -> handleDecode());
    }

    private void handleInsert() {
        // Only an exception counts as failure; any value InsertCard returns is discarded by the
        // void HwTask.
        hwCmd("Insert Card", () ->
                Other_Process.InsertCard(HOPPER_DEFAULT)
        );
    }

    private void handleEject() {
        hwCmd("Eject Card", () ->
                Print_Process.sendREHCmd(Print_Process.REHOption.FRONT_EJECT)
        );
    }

    /**
     * Validates the track selection and input on the main thread, then encodes on the executor.
     * Unselected tracks are sent as null.
     */
    private void handleEncode() {
        // 선택된 트랙 비트
        int tracks = collectTrackBits();
        if (tracks == 0) {
            toast(getString(R.string.str_select_at_least_one_track));
            return;
        }

        // 입력 준비
        byte[] t1 = null, t2 = null, t3 = null;

        // Auto mode ignores typed text and overwrites each selected A field with its sample, so
        // the user sees what was sent.
        if (autoEncEnabled) {
            // 샘플 바이트를 입력창에도 반영
            if ((tracks & TRACK1_BIT) != 0) { t1 = SAMPLE_TRACK1; }
            if ((tracks & TRACK2_BIT) != 0) { t2 = SAMPLE_TRACK2; }
            if ((tracks & TRACK3_BIT) != 0) { t3 = SAMPLE_TRACK3; }
            if (t1 != null) etIso1A.setText(new String(t1));
            if (t2 != null) etIso2A.setText(new String(t2));
            if (t3 != null) etIso3A.setText(new String(t3));
        } else {
            if ((tracks & TRACK1_BIT) != 0) { t1 = toBytes(etIso1A); }
            if ((tracks & TRACK2_BIT) != 0) { t2 = toBytes(etIso2A); }
            if ((tracks & TRACK3_BIT) != 0) { t3 = toBytes(etIso3A); }
            // Blank fields give null through toBytes. For example, with tracks 1 and 2 checked and
            // only track 1 typed, t2 is null but encoding still proceeds; the toast appears only
            // when every selected field is blank.
            if (isAllEmpty(t1, t2, t3)) {
                toast(getString(R.string.str_enter_data_or_auto_sample));
                return;
            }
        }

        // 실행
        final byte[] fT1 = t1, fT2 = t2, fT3 = t3;
        // The busy check comes after validation, so rejected input never holds the flag.
        if (!busy.compareAndSet(false, true)) {
            toast(getString(R.string.str_operation_in_progress));
            return;
        }
        exec.execute(() -> {
            String err = null;
            try {
                CommonIO.Connect();
                // A return code of 0 means success; any other value becomes the error text below.
                int rc = MS_Process.EncodeMSdata(
                        coercivity, tracks,
                        fT1, fT2, fT3,
                        null
                );
                Log.d(TAG, "EncodeMSdata rc=" + rc);
                if (rc != 0) err = "Encode 실패 (rc=" + rc + ")";
            } catch (Exception e) {
                Log.e(TAG, "Encode 예외", e);
                err = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            } finally {
                // Disconnect runs even after an exception, and its own exception is swallowed so
                // it cannot replace the error already recorded.
                try { CommonIO.Disconnect(); } catch (Exception ignore) {}
            }
            String finalErr = err;
            // busy is cleared in the UI callback, after the job has disconnected, so the next job
            // cannot overlap this one's connection.
            uiPost.post(() -> {
                busy.set(false);
                if (finalErr != null) toast(finalErr);
                else toast(getString(R.string.str_encode_complete));
            });
        });
    }

    private void handleDecode() {
        int decTracks = collectTrackBits();
        if (decTracks == 0) {
            toast(getString(R.string.str_select_at_least_one_track));
            return;
        }

        // Old results are cleared on the main thread before the job starts, so the fields never
        // show data from an earlier read.
        etIso1B.setText("");
        etIso2B.setText("");
        etIso3B.setText("");

        if (!busy.compareAndSet(false, true)) {
            toast(getString(R.string.str_operation_in_progress));
            return;
        }
        exec.execute(() -> {
            String err = null;
            String t1 = "", t2 = "", t3 = "";
            try {
                CommonIO.Connect();
                // Coercivity is fixed at 2 here; the radio group has no effect on decoding.
                int rc = MS_Process.DecodeMSdata(2 /*HiCo*/, decTracks);
                Log.d(TAG, "DecodeMSdata rc=" + rc);
                if (rc != 0) {
                    err = "Decode 실패 (rc=" + rc + ")";
                } else {
                    // Track buffers are read before the finally block disconnects, and only after
                    // a return code of 0.
                    if ((decTracks & TRACK1_BIT) != 0) t1 = safeTrackString(1);
                    if ((decTracks & TRACK2_BIT) != 0) t2 = safeTrackString(2);
                    if ((decTracks & TRACK3_BIT) != 0) t3 = safeTrackString(3);
                }
            } catch (Exception e) {
                Log.e(TAG, "Decode 예외", e);
                err = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            } finally {
                try { CommonIO.Disconnect(); } catch (Exception ignore) {}
            }
            String finalErr = err;
            String fT1 = t1, fT2 = t2, fT3 = t3;
            // 결과는 메인 스레드에서 입력창에 반영
            uiPost.post(() -> {
                busy.set(false);
                if (finalErr != null) {
                    toast(finalErr);
                } else {
                    // Only selected tracks get new text; unselected ones stay empty after the
                    // clear above.
                    if ((decTracks & TRACK1_BIT) != 0) etIso1B.setText(fT1);
                    if ((decTracks & TRACK2_BIT) != 0) etIso2B.setText(fT2);
                    if ((decTracks & TRACK3_BIT) != 0) etIso3B.setText(fT3);
                    toast(getString(R.string.str_decode_complete));
                }
            });
        });
    }

    /* ====================== 공통 HW 실행기 ====================== */
    @FunctionalInterface
    private interface HwTask { void run() throws Exception; }

    /**
     * Shared runner for single-call hardware commands. It follows the same busy, connect, run,
     * disconnect, post sequence as encode and decode, and puts title at the start of the result
     * toast.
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
            String finalErr = err;
            uiPost.post(() -> {
                busy.set(false);
                if (finalErr != null) toast(title + " 실패: " + finalErr);
                else toast(title + " 완료");
            });
        });
    }

    /* ====================== 유틸 ====================== */
    private int collectTrackBits() {
        // Example: boxes 1 and 3 checked give 0b001 | 0b100 = 5; no boxes checked give 0, which
        // the callers reject.
        int bits = 0;
        if (cbIso1.isChecked()) bits |= TRACK1_BIT;
        if (cbIso2.isChecked()) bits |= TRACK2_BIT;
        if (cbIso3.isChecked()) bits |= TRACK3_BIT;
        return bits;
    }

    /**
     * Returns null rather than an empty array for blank text, so isAllEmpty and the library both
     * see a missing track. getBytes uses the platform default charset.
     */
    private static byte[] toBytes(EditText e) {
        if (e == null || e.getText() == null) return null;
        String s = e.getText().toString();
        if (TextUtils.isEmpty(s)) return null;
        return s.getBytes();
    }

    private static boolean isAllEmpty(byte[]... arrs) {
        // Returns true when every array is null or zero-length, including when no arrays are
        // passed.
        for (byte[] a : arrs) if (a != null && a.length > 0) return false;
        return true;
    }

    /** GetTrackData(i)/GetTrackDataLen(i) 조합으로 읽어서 String로 반환 */
    private String safeTrackString(int index) {
        // Copies min(len, data.length) bytes, so a 100-byte buffer with a reported length of 37
        // yields 37 bytes; any exception or a length of 0 or less yields an empty string.
        try {
            byte[] data = MS_Process.GetTrackData(index);
            int len = MS_Process.GetTrackDataLen(index);
            if (data != null && len > 0) {
                int n = Math.min(len, data.length);
                byte[] out = new byte[n];
                System.arraycopy(data, 0, out, 0, n);
                return new String(out);
            }
        } catch (Exception ignore) {}
        return "";
    }

    /**
     * Every caller runs on the main thread, either in a click handler or a uiPost callback.
     */
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
