package com.calridor.printmanager;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import brivara.pointmanlib.PrinterIO.CommonIO;
import brivara.pointmanlib.PrinterIO.Config_Process;
import brivara.pointmanlib.PrinterIO.FirmwareDown;

/**
 * 펌웨어 업데이트 화면
 *
 * [버튼]
 *   1. btn_firmware_update  선택한 파일로 업데이트
 *   2. btn_fw_auto          OLD CPU: Calridor_V449_PTS_241121.rbn
 *                             NEW CPU: Calridor_DevRTOS_Application_WIFI_TEST.rbn
 *   3. btn_fw_select        SAF ACTION_GET_CONTENT → pickedUri
 */
public class FirmwareActivity extends BaseNavActivity {

    private static final String TAG = "FirmwareActivity";

    // ── 자동 업데이트 에셋 파일명 ─────────────────────────────────────────
    private static final String ASSET_OLD_CPU = "Calridor_V449_PTS_241121.rbn";
    private static final String ASSET_NEW_CPU = "Calridor_DevRTOS_Application_WIFI_TEST.rbn";

    // ── DFS 응답 코드 ─────────────────────────────────────────────────────
    private static final String CODE_ERASE_DONE  = "0264"; // Erasing 완료
    private static final String CODE_WRITE_DONE  = "0364"; // Writing  완료
    private static final String CODE_VERIFY_DONE = "0464"; // Verifying 완료

    // ── 재부팅 대기 ───────────────────────────────────────────────────────
    private static final long REBOOT_WAIT_MS = 30_000L;

    // ── 전송 완료 후 안정화 딜레이 ───────────────────────────────────────
    private static final long DFW_SETTLE_MS = 3300L;

    // ── 가짜 진행도 타이머 ────────────────────────────────────────────────
    private static final long   PHASE_INTERVAL_MS = 1000L;
    private static final int    PROGRESS_FULL_SEC = 58;

    private static final int PICK_FILE_REQ = 1;

    private boolean isAutoMode   = false;
    /** true=NEW CPU, false=OLD CPU, null until GVT has answered */
    private Boolean isNewCpu     = null;
    private boolean progressDone = false;

    private TextView tvCurrentFw;
    private TextView tvProgressPct;
    private CircularProgressIndicator progressRing;
    private View btnFirmwareUpdate, btnAuto, btnSelect;

    private Runnable progressRunnable;
    private Handler  progressHandler;

    private Uri pickedUri = null;

    private final AtomicBoolean busy    = new AtomicBoolean(false);
    /**
     * A single thread runs the GVT load and the update in submission order. Their
     * Connect/Disconnect sessions therefore never overlap.
     */
    private final ExecutorService exec  = Executors.newSingleThreadExecutor();
    private final Handler uiHandler     = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware);
        setupNav();
        bindViews();
        setupButtons();
        loadGvtAsync();
    }

    @Override
    protected void onDestroy() {
        stopProgressTimer();
        // A running update is left to finish, so the printer is never left half-flashed; the reboot
        // wait's callback is dropped.
        exec.shutdown();
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int rq, int rs, Intent data) {
        super.onActivityResult(rq, rs, data);
        // A cancelled or empty pick keeps the previously chosen pickedUri.
        if (rq == PICK_FILE_REQ && rs == RESULT_OK && data != null && data.getData() != null) {
            pickedUri = data.getData();
            String name = resolveFileName(pickedUri);
            toast(getString(R.string.str_file_selected) + name);
        }
    }

    // ── 뷰 바인딩 ────────────────────────────────────────────────────────
    private void bindViews() {
        tvCurrentFw      = findViewById(R.id.tv_current_fw);
        tvProgressPct    = findViewById(R.id.tv_progress_pct);
        progressRing     = findViewById(R.id.progress_ring);
        btnFirmwareUpdate = findViewById(R.id.btn_firmware_update);
        btnAuto          = findViewById(R.id.btn_fw_auto);
        btnSelect        = findViewById(R.id.btn_fw_select);
        updateProgress(0);
    }

    // ── 버튼 핸들러 ──────────────────────────────────────────────────────
    private void setupButtons() {

        // 자동 업데이트 → 확인 다이얼로그 → 진행
        // CPU 타입에 따라 고정 파일명이 결정됨
        btnAuto.setOnClickListener(v -> {
            // The flag stays true if the dialog is cancelled. The update button then refuses until
            // the select button is pressed.
            isAutoMode = true;
            // Until the GVT load succeeds the CPU type, and so the asset, is unknown: the load is
            // tried again and nothing is offered.
            if (isNewCpu == null) {
                toast(getString(R.string.str_load_failed_check_connection));
                loadGvtAsync();
                return;
            }
            String fileName = isNewCpu ? ASSET_NEW_CPU : ASSET_OLD_CPU;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.str_firmware_auto_update_title)
                    .setMessage(getString(R.string.str_firmware_confirm_msg)
                            + "\n\n" + fileName
                            + "\n\n" + getString(R.string.str_firmware_confirm_question))
                    .setPositiveButton(R.string.str_yes,
                            (d, w) -> startFirmwareUpdate())
                    .setNegativeButton(R.string.str_no, null)
                    .show();
        });

        // SAF 파일 선택 → 파일명 표시만 하고 즉시 진행 안 함
        btnSelect.setOnClickListener(v -> {
            isAutoMode = false;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("*/*");
            startActivityForResult(i, PICK_FILE_REQ);
        });

        // 펌웨어 업데이트 → 파일 선택 상태일 때만
        btnFirmwareUpdate.setOnClickListener(v -> {
            if (isAutoMode) {
                toast(getString(R.string.str_use_auto_button));
                return;
            }
            if (pickedUri == null) {
                toast(getString(R.string.str_select_rbn_file_first));
                return;
            }
            startFirmwareUpdate();
        });
    }

    // ── GVT: 현재 펌웨어 버전 + CPU 타입 로딩 ───────────────────────────
    private void loadGvtAsync() {
        exec.execute(() -> {
            try {
                CommonIO.Connect();
                Config_Process.ReturnValue res = new Config_Process.ReturnValue();
                Config_Process.getGVT(res);
                // This guard prevents the substring calls from throwing. A null or short reply
                // leaves isNewCpu and the version text unchanged.
                if (res.strVal != null && res.strVal.length() >= 16) {
                    // CPU 타입 판별: strVal[8..10] hex 값의 하위 4비트 == 1 → NEW CPU
                    int mode = Integer.parseInt(res.strVal.substring(8, 10), 16);
                    // Only the low 4 bits count. If chars 8..9 are "21", mode is 0x21 and 0x21 &
                    // 0x0F == 1, so the CPU is NEW. If they are "20", it is OLD. A non-hex pair
                    // throws and is caught below.
                    isNewCpu = (mode & 0x0F) == 0x01;

                    // 버전: strVal[4..8] 에서 선행 0 제거
                    String rawVer = res.strVal.substring(4, 8).replaceFirst("^0+", "");
                    // If chars 4..8 are "0123", the text is "Ver.123". If they are "0000",
                    // stripping the zeros leaves "", so the text is "Ver.0".
                    final String fwText = "Ver." + (rawVer.isEmpty() ? "0" : rawVer);

                    uiHandler.post(() -> {
                        if (tvCurrentFw != null) tvCurrentFw.setText(fwText);
                    });
                    Log.d(TAG, "GVT: isNewCpu=" + isNewCpu + " fwVer=" + fwText);
                }
            } catch (Exception e) {
                Log.w(TAG, "getGVT 예외: " + e.getMessage());
                // 버전 로딩 실패 — 화면 진입은 유지
            } finally {
                // The link is always closed, whether parsing succeeded or threw.
                try { CommonIO.Disconnect(); } catch (Exception ignored) {}
            }
        });
    }

    // ── 펌웨어 업데이트 DFW 흐름 ─────────────────────────────────────────
    //   1. Connect() → sendDFWCmds(에셋) / sendDFWCmdu(선택 파일)
    //   2. Disconnect() + DFW_SETTLE_MS 대기
    //   3. Connect() → sendDFECmd → sendDFSCmd 폴링 == "0264"
    //   4. sendDFDCmd → sendDFSCmd 폴링 == "0364"
    //   5. sendDFVCmd → sendDFSCmd 폴링 == "0464"
    //   6. sendDFRCmd 재부팅 → Disconnect()
    //   7. REBOOT_WAIT_MS 대기 후 완료 알림

    private void startFirmwareUpdate() {
        // Only one update may run at a time. A second tap during an update, or during the reboot
        // wait, only shows a toast.
        if (!busy.compareAndSet(false, true)) {
            toast(getString(R.string.str_update_in_progress));
            return;
        }
        setButtonsEnabled(false);
        updateProgress(0);
        startProgressTimer();

        exec.execute(() -> {
            Config_Process.ReturnValue res = new Config_Process.ReturnValue();

            try {
                // ── 1단계: 블록 쓰기 ─────────────────────────────────────
                CommonIO.Connect();
                int st;
                // The mode is read when the worker runs, not when the button was pressed.
                if (isAutoMode) {
                    String fname = isNewCpu ? ASSET_NEW_CPU : ASSET_OLD_CPU;
                    Log.d(TAG, "DFW asset=" + fname);
                    st = FirmwareDown.sendDFWCmds(res, getApplicationContext(), fname);
                } else {
                    Log.d(TAG, "DFW user file=" + pickedUri);
                    st = FirmwareDown.sendDFWCmdu(res, getApplicationContext(), pickedUri);
                }
                Log.d(TAG, "DFW rc=" + st);
                // A block that did not reach the printer, or that it refused, stops the update before
                // anything is erased.
                if (st <= 0) throw new IllegalStateException("DFW rc=" + st);

                // ── 2단계: 전송 안정화 딜레이 ──────────────────────────
                CommonIO.Disconnect();
                // The link stays closed for this interval before the erase phase reconnects.
                Thread.sleep(DFW_SETTLE_MS);

                // ── 3단계: 소거 (DFEC + DFS 폴링) ──────────────────────
                CommonIO.Connect();
                if (FirmwareDown.sendDFECmd(res) <= 0) throw new IllegalStateException("DFE");
                waitForCode(CODE_ERASE_DONE, "Erasing.. 1/3", res);

                // ── 4단계: RBN 데이터 전송 ──────────────────────────────
                if (FirmwareDown.sendDFDCmd(res) <= 0) throw new IllegalStateException("DFD");
                // Waits one interval after the command before the first status poll.
                Thread.sleep(PHASE_INTERVAL_MS);
                waitForCode(CODE_WRITE_DONE, "Writing.. 2/3", res);

                // ── 5단계: 검증 ──────────────────────────────────────────
                if (FirmwareDown.sendDFVCmd(res) <= 0) throw new IllegalStateException("DFV");
                Thread.sleep(PHASE_INTERVAL_MS);
                waitForCode(CODE_VERIFY_DONE, "Verifying.. 3/3", res);

                // ── 6단계: 재부팅 ────────────────────────────────────────
                progressDone = true;
                Thread.sleep(500);                      // 100% 표시 잠시 대기
                // The 500 ms pause lets the timer show 100% before the reboot command is sent.
                FirmwareDown.sendDFRCmd(res);
                CommonIO.Disconnect();

                // ── 7단계: 재부팅 대기 후 완료 알림 ─────────────────────
                uiHandler.postDelayed(() -> {
                    toast(getString(R.string.str_firmware_update_complete));
                    setButtonsEnabled(true);
                    // busy is cleared and the buttons come back only after REBOOT_WAIT_MS. This
                    // keeps a new update from starting while the printer restarts.
                    busy.set(false);
                }, REBOOT_WAIT_MS);

            } catch (Exception e) {
                Log.e(TAG, "업데이트 실패", e);
                String msg = e.getMessage() != null ? e.getMessage()
                             : e.getClass().getSimpleName();
                uiHandler.post(() -> {
                    toast(getString(R.string.str_update_failed) + msg);
                    // The timer is stopped here because progressDone was never set on failure.
                    stopProgressTimer();
                    setButtonsEnabled(true);
                    busy.set(false);
                });
                // Disconnect is attempted even when Connect was never reached. Its own failure is
                // ignored.
                try { CommonIO.Disconnect(); } catch (Exception ignored) {}
            }
        });
    }

    /**
     * sendDFSCmd 를 PHASE_INTERVAL_MS 간격으로 폴링하여
     * 응답 코드(res.strVal)가 expectedCode 와 같아질 때까지 대기.
     * 스레드가 인터럽트되면 대기를 끝낸다.
     *
     * @param expectedCode "0264"(소거완료), "0364"(쓰기완료), "0464"(검증완료)
     * @param phaseName    로그 태그
     */
    private void waitForCode(String expectedCode, String phaseName,
                              Config_Process.ReturnValue res)
            throws InterruptedException {
        // Polls with no timeout. The loop ends when the expected code arrives, when a status
        // request gets no answer or an error status (IllegalStateException), or when the worker is
        // interrupted. Either exception reaches the caller's catch block.
        while (!Thread.currentThread().isInterrupted()) {
            if (FirmwareDown.sendDFSCmd(res) <= 0 || CommonIO.getResultCode() != 0)
                throw new IllegalStateException(phaseName + " DFS");
            String code = res.strVal;
            Log.d(TAG, phaseName + " DFS=" + code);
            if (expectedCode.equals(code)) return;
            Thread.sleep(PHASE_INTERVAL_MS);
        }
    }

    // ── 가짜 진행도 타이머 ────────────────────────────────────────────────
    private void startProgressTimer() {
        // Clears any previous runnable so that two timers never drive the ring.
        stopProgressTimer();
        progressDone = false;
        final long start = SystemClock.elapsedRealtime();
        progressHandler = new Handler(Looper.getMainLooper());
        progressRunnable = new Runnable() {
            @Override public void run() {
                // The value is whole elapsed seconds × 100 / 58. For example, 29 s gives 50%, and
                // 58 s or more stays at 99 until progressDone.
                int pct = progressDone
                        ? 100
                        : Math.min(99, (int)((SystemClock.elapsedRealtime() - start) / 1000L)
                                        * 100 / PROGRESS_FULL_SEC);
                updateProgress(pct);
                // Rescheduling stops once 100% is shown.
                if (pct < 100) progressHandler.postDelayed(this, PHASE_INTERVAL_MS);
            }
        };
        progressHandler.post(progressRunnable);
    }

    private void stopProgressTimer() {
        if (progressHandler != null && progressRunnable != null)
            progressHandler.removeCallbacks(progressRunnable);
        progressHandler  = null;
        progressRunnable = null;
    }

    private void updateProgress(int pct) {
        if (tvProgressPct  != null) tvProgressPct.setText(pct + "%");
        if (progressRing   != null) progressRing.setProgressCompat(pct, true);
    }

    // ── 유틸 ─────────────────────────────────────────────────────────────
    private void setButtonsEnabled(boolean en) {
        // Posted to the main looper so that worker threads may call it. 0.45 alpha dims the
        // disabled buttons.
        uiHandler.post(() -> {
            float a = en ? 1f : 0.45f;
            btnFirmwareUpdate.setEnabled(en); btnAuto.setEnabled(en); btnSelect.setEnabled(en);
            btnFirmwareUpdate.setAlpha(a);   btnAuto.setAlpha(a);    btnSelect.setAlpha(a);
        });
    }

    private void toast(String msg) {
        // Posted so that toasts can be raised from the worker thread.
        uiHandler.post(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
    }

    private String resolveFileName(Uri uri) {
        // For content URIs the provider's display name is preferred. Query failures fall through
        // to the path.
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (idx >= 0) return cursor.getString(idx);
                }
            } catch (Exception ignored) {}
        }
        // "/storage/x/fw.rbn" yields "fw.rbn".
        String path = uri.getPath();
        if (!TextUtils.isEmpty(path)) {
            int cut = path.lastIndexOf('/');
            if (cut >= 0) return path.substring(cut + 1);
        }
        // Used as the last resort when there is no usable name or path.
        return uri.toString();
    }
}
