/*
 * Drives a card device test screen. Five buttons send single hardware commands, and two buttons
 * read or write the contactless card's data area with raw command frames. Every action claims one
 * shared busy flag, runs on a single worker thread between CommonIO.Connect and Disconnect, and
 * posts its outcome to the main thread, which clears the flag. A read sends a fixed frame and cuts
 * up to sixteen data bytes out of the reply. A write pads the ASCII input to sixteen bytes and
 * sends four page-write frames, each closed by an XOR checksum, stopping at the first reply
 * without the success status.
 */
package com.calridor.printmanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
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
 * Ultralight C 테스트 화면
 * - Hardware: insertCard / move(RMP) / powerOn / powerOff / ejectCard
 * - Read: PAGE=04부터 16바이트 읽기 후 DATA16 추출 (rlen 기반)
 * - Write: ASCII 문자열을 4byte 단위로 분할하여 PAGE 04부터 순차 기록
 *
 * NOTE:
 * - Hardware 버튼은 장비 동작 명령(insert/move/power/eject) 전용
 */
public class UltraCActivity extends BaseNavActivity {

    private static final String TAG = "UltraCActivity";

    // hwCmd 성공 코드
    private static final int OK = 0;

    // 통신 블로킹은 워커에서 처리
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    /**
     * Outcomes go back to the main thread through this handler, where the result field and toasts
     * are updated.
     */
    private final Handler uiPost = new Handler(Looper.getMainLooper());
    /**
     * Shared by hwCmd, handleRead and handleWrite, so at most one device operation is in flight.
     * It is set by compareAndSet on click and cleared only in the main-thread callback after
     * Disconnect.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);

    private EditText etReadResult;
    private EditText etWrite;

    /**
     * Hopper number passed to InsertCard.
     */
    private static final int HOPPER_DEFAULT = 1;
    private static final int BLOCK_NO_DEFAULT = 4; // 기록 시작 페이지

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ultra_c);
        setupNav();

        // Views are bound before setupButtons, whose handlers use etReadResult and etWrite.
        bindViews();
        setupButtons();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        exec.shutdownNow();
    }

    private void bindViews() {
        // This field shows both read and write outcomes.
        etReadResult = findViewById(R.id.tv_uc_read_result);
        etWrite = findViewById(R.id.et_uc_write);

        // Read result is output-only; disable editing without using setEnabled.
        etReadResult.setFocusable(false);
        etReadResult.setClickable(false);
        etReadResult.setLongClickable(false);
        etReadResult.setCursorVisible(false);
        etReadResult.setKeyListener(null);
    }

    private void setupButtons() {
        // Hardware control
        findViewById(R.id.btn_uc_insert_card).setOnClickListener(v -> hwCmd("Insert Card", () ->
                Other_Process.InsertCard(HOPPER_DEFAULT)
        ));

        // Each ReturnValue passed in these commands is a fresh object whose contents are never
        // read; hwCmd judges success only by the return code or a thrown exception.
        findViewById(R.id.btn_uc_move).setOnClickListener(v -> hwCmd("Move Contactless", () ->
                RF_Process.sendRMPCmd(new Config_Process.ReturnValue())
        ));

        findViewById(R.id.btn_uc_power_on).setOnClickListener(v -> hwCmd("Power On", () ->
                RF_Process.sendRF_PowerOnCmd(new Config_Process.ReturnValue())
        ));

        findViewById(R.id.btn_uc_power_off).setOnClickListener(v -> hwCmd("Power Off", () ->
                RF_Process.sendRF_PowerOffCmd(new Config_Process.ReturnValue())
        ));

        findViewById(R.id.btn_uc_eject_card).setOnClickListener(v -> hwCmd("Eject Card", () ->
                Print_Process.sendREHCmd(Print_Process.REHOption.FRONT_EJECT)
        ));

        // Read / Write
        findViewById(R.id.btn_uc_read).setOnClickListener(v -> handleRead());
        findViewById(R.id.btn_uc_write).setOnClickListener(v -> handleWrite());
    }

    // -------------------------------------------------------------------------
    // READ (rlen 기반 DATA16 추출)
    // -------------------------------------------------------------------------
    private void handleRead() {
        // The busy check comes before the placeholder text, so a rejected click leaves the
        // previous result visible.
        if (!busy.compareAndSet(false, true)) {
            toast(getString(R.string.str_operation_in_progress));
            return;
        }
        uiPost.post(() -> etReadResult.setText("READ..."));

        exec.execute(() -> {
            String resultText = null;
            String err = null;

            try {
                CommonIO.Connect();
                // Waits 300 ms after connecting before the read frame is sent; write and hardware
                // actions have no such pause.
                Thread.sleep(300);

                Config_Process.ReturnValue rv = new Config_Process.ReturnValue();
                // sendRF_ReadPageCmd catches its own exceptions and reports every outcome as text
                // in rv.strVal, failures included. A failed read therefore shows as normal result
                // text, and err here comes mainly from Connect or the sleep.
                sendRF_ReadPageCmd(rv);

                // A null strVal is shown as empty text.
                String raw = (rv.strVal == null) ? "" : rv.strVal;
                resultText = raw;

                Log.d(TAG, "READ result=" + raw);

            } catch (Exception e) {
                Log.e(TAG, "READ 예외", e);
                err = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            } finally {
                try {
                    CommonIO.Disconnect();
                } catch (Exception ignored) {
                }
            }

            String finalText = resultText;
            String finalErr = err;

            uiPost.post(() -> {
                busy.set(false);
                if (finalErr != null) {
                    etReadResult.setText("ERROR: " + finalErr);
                } else {
                    etReadResult.setText(finalText);
                }
            });
        });
    }

    // -------------------------------------------------------------------------
    // WRITE (ASCII 패턴 → 4byte 단위로 분할 → PAGE 순차 기록)
    // -------------------------------------------------------------------------
    private void handleWrite() {
        // Trimmed, so leading and trailing spaces are never written.
        String input = (etWrite.getText() == null) ? "" : etWrite.getText().toString().trim();
        if (TextUtils.isEmpty(input)) {
            toast(getString(R.string.str_enter_write_data));
            return;
        }

        // US_ASCII gives one byte per character, with non-ASCII characters replaced, so the byte
        // count equals the trimmed length. The 16-byte limit fills exactly four 4-byte pages.
        final byte[] payload = input.getBytes(StandardCharsets.US_ASCII);
        if (payload.length < 1 || payload.length > 16) {
            toast(getString(R.string.str_enter_1_16_chars));
            return;
        }

        // The flag is claimed only after validation, so bad input never blocks other actions.
        if (!busy.compareAndSet(false, true)) {
            toast(getString(R.string.str_operation_in_progress));
            return;
        }
        uiPost.post(() -> etReadResult.setText("WRITE..."));

        exec.execute(() -> {
            String resultText = null;
            String err = null;

            try {
                CommonIO.Connect();

                // PAGE=04부터 시작
                String wres = writePages4Bytes(BLOCK_NO_DEFAULT, payload);
                // writePages4Bytes returns status text for both success and a failed page; only
                // exceptions reach err.
                resultText = wres;

                Log.d(TAG, "WRITE result=" + wres);

            } catch (Exception e) {
                Log.e(TAG, "WRITE 예외", e);
                err = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            } finally {
                try {
                    CommonIO.Disconnect();
                } catch (Exception ignored) {
                }
            }

            String finalText = resultText;
            String finalErr = err;

            uiPost.post(() -> {
                busy.set(false);
                if (finalErr != null) {
                    etReadResult.setText("WRITE ERROR: " + finalErr);
                } else {
                    etReadResult.setText("WRITE RESULT\n" + finalText);
                }
            });
        });
    }

    // -------------------------------------------------------------------------
    // 장비 하드웨어 동작 공통 처리 (insert/move/power/eject)
    // -------------------------------------------------------------------------
    private void hwCmd(String name, IntTask task) {
        // Runs one device command on the worker. A nonzero return code or any exception becomes
        // the toast text; otherwise the toast reports completion.
        if (!busy.compareAndSet(false, true)) {
            toast(getString(R.string.str_operation_in_progress));
            return;
        }

        exec.execute(() -> {
            String err = null;
            try {
                CommonIO.Connect();

                // rc is compared with OK (0); for example, rc=3 yields the command name followed
                // by "(rc=3)".
                int rc = task.run();
                Log.d(TAG, name + " rc=" + rc);
                if (rc != OK) {
                    err = name + " 실패 (rc=" + rc + ")";
                }

            } catch (Exception e) {
                Log.e(TAG, name + " 예외", e);
                err = (e.getMessage() != null) ? e.getMessage() : e.getClass().getSimpleName();
            } finally {
                try { CommonIO.Disconnect(); } catch (Exception ignored) {}
            }

            String finalErr = err;
            uiPost.post(() -> {
                busy.set(false);
                if (finalErr != null) toast(finalErr);
                else toast(name + " 완료");
            });
        });
    }

    /**
     * Wraps a void command so it always reports OK; such commands fail only by throwing.
     */
    private void hwCmd(String name, VoidTask task) {
        hwCmd(name, () -> {
            task.run();
            return OK;
        });
    }

    /**
     * Both task types may throw checked exceptions, so library calls that declare them can be
     * passed as lambdas; hwCmd catches them.
     */
    @FunctionalInterface
    private interface IntTask {
        int run() throws Exception;
    }

    @FunctionalInterface
    private interface VoidTask {
        void run() throws Exception;
    }

    // -------------------------------------------------------------------------
    // RF Read - PAGE=04 읽기 명령 전송 후 rlen 기반으로 응답에서 DATA16 추출
    // -------------------------------------------------------------------------
    private static void sendRF_ReadPageCmd(Config_Process.ReturnValue rv) {
        // Sent unchanged on every read; no field in it depends on input.
        byte[] cmd = new byte[] {
                0x1B,0x26,0x52,0x53,0x43,0x00,0x00,0x00,0x13,0x05,0x02,0x6F,0x05,
                0x00,0x00,0x00,0x00,0x04,0x00,0x00,0x00,
                (byte)0xFF,(byte)0xB0,0x00,0x04,0x10,0x03,0x36,0x0D
        };
        // The 256-byte reply buffer is only valid up to rlen.
        byte[] recv = new byte[256];

        try {
            // rlen is the received byte count; zero or negative is reported as a failure that
            // includes the library's result code.
            int rlen = CommonIO.SendRecvData(cmd, recv, 10000);
            int rc = CommonIO.getResultCode();
            Log.d(TAG, "RF_READ rlen=" + rlen + " rc=" + rc);

            if (rlen <= 0) {
                rv.strVal = "READ FAIL (rlen=" + rlen + ", rc=" + rc + ")";
                return;
            }

            // Null when the reply has no 90 00 pair after offset 11; the raw hex of the received
            // bytes is shown instead.
            byte[] data16 = extractRscData16(recv, rlen);
            if (data16 == null || data16.length == 0) {
                rv.strVal = "READ OK but DATA16 not found. rlen=" + rlen + " raw=" + CommonUtils.Hex2String(recv, rlen);
                return;
            }

            String ascii = data16ToAscii(data16);
            String hexSpaced = bytesToHexSpaced(data16);

            // Shows the data as ASCII up to the first zero byte, and every byte in hex.
            rv.strVal = "ASCII : " + ascii + "\n\nHEX16 : " + hexSpaced;

        } catch (Exception e) {
            rv.strVal = "READ exception: " + e.getMessage();
            Log.e(TAG, "RF_READ 예외", e);
        }
    }

    // -------------------------------------------------------------------------
    // RF Write (AUTO LRC, 4byte page write)
    // ASCII payload(1~16바이트)를 16바이트로 패딩한 뒤 4바이트씩 나누어
    // PAGE=startBlock부터 순차 기록.
    // -------------------------------------------------------------------------
    private static String writePages4Bytes(int startBlock, byte[] payload) {
        // A null payload becomes empty, giving totalLen 0, no page writes and "OK (0 pages)".
        if (payload == null) payload = new byte[0];

        // payload를 16바이트 배수로 패딩
        int totalLen = ((payload.length + 15) / 16) * 16;
        // Lengths round up to a multiple of 16: 1 to 16 give 16, and 17 gives 32. The new array
        // starts zero-filled, so unused tail bytes are 0x00.
        byte[] padded = new byte[totalLen];
        System.arraycopy(payload, 0, padded, 0, Math.min(payload.length, totalLen));

        // 데이터 끝에 0 종료 바이트
        if (payload.length < totalLen) {
            padded[payload.length] = 0x00;
        }

        Config_Process.ReturnValue rv = new Config_Process.ReturnValue();
        int writtenPages = 0;

        // Each pass copies the next 4 bytes and writes them to the next page; from handleWrite, 16
        // bytes go to pages 4, 5, 6 and 7.
        for (int off = 0, n = padded.length, page = startBlock; off < n; off += 4, page++) {
            byte[] block4 = new byte[4];
            System.arraycopy(padded, off, block4, 0, 4);

            // 4바이트 단위로 페이지 쓰기
            sendRF_WriteBlock_AutoLrc(page, block4, rv);

            // rv is reused across pages, and sendRF_WriteBlock_AutoLrc overwrites strVal on every
            // call, with "" on exception, which isOk9000 rejects.
            String resp = (rv.strVal == null) ? "" : rv.strVal;
            // Success is judged only by the status word 90 00 at its place in the hex response
            // text; the returned result code is not used here.
            if (!isOk9000(resp)) {
                // Pages before this one stay written; the text names the failing page and its
                // reply.
                return "FAIL at PAGE " + page + "\nRESP=" + resp;
            }

            writtenPages++;

            // 연속 write 사이 대기
            sleep(120);
        }

        return "OK (" + writtenPages + " pages)";
    }

    /**
     * 페이지 쓰기 명령을 구성하고 LRC를 계산해 전송한다.
     * 응답은 HEX 문자열로 rv.strVal에 담고 결과 코드를 반환한다.
     */
    private static int sendRF_WriteBlock_AutoLrc(int block, byte[] data4, Config_Process.ReturnValue rv) {
        // A fresh reply buffer is used for each page.
        byte[] recv = new byte[256];
        try {

            byte[] payload = new byte[4];
            // Copies at most 4 bytes; shorter or null data leaves zeros in the rest.
            if (data4 != null) System.arraycopy(data4, 0, payload, 0, Math.min(data4.length, 4));

            // Holds the 22 bytes between the 9-byte header and the checksum; only index 15, the
            // page, and indexes 17 to 20, the data, change per call.
            byte[] lrcInput = new byte[22];
            lrcInput[0]  = 0x05;
            lrcInput[1]  = 0x02;
            lrcInput[2]  = 0x6F;
            lrcInput[3]  = 0x09;
            lrcInput[4]  = 0x00;
            lrcInput[5]  = 0x00;
            lrcInput[6]  = 0x00;
            lrcInput[7]  = 0x00;
            lrcInput[8]  = 0x04;
            lrcInput[9]  = 0x00;
            lrcInput[10] = 0x00;
            lrcInput[11] = 0x00;
            lrcInput[12] = (byte)0xFF;
            lrcInput[13] = (byte)0xD6;

            lrcInput[14] = 0x00;
            // The page is masked to one byte, so page 260 would be sent as 4.
            lrcInput[15] = (byte)(block & 0xFF);
            lrcInput[16] = 0x04;

            // data4
            int p = 17;
            for (int i = 0; i < 4; i++) lrcInput[p++] = payload[i];

            lrcInput[p] = 0x03;

            // Index 2 holds 0x6F, so calcLrc XORs indexes 2 through 21, covering the page, the
            // data and the trailing 0x03.
            byte lrc = calcLrc(lrcInput);

            // 9 header bytes plus 22 plus checksum plus terminator give 33.
            byte[] cmd = new byte[33];
            int i = 0;

            cmd[i++] = 0x1B;
            cmd[i++] = 0x26;
            cmd[i++] = 0x52;
            cmd[i++] = 0x53;
            cmd[i++] = 0x43;
            cmd[i++] = 0x00;
            cmd[i++] = 0x00;
            cmd[i++] = 0x00;
            cmd[i++] = 0x17; // LEN=23

            System.arraycopy(lrcInput, 0, cmd, i, 22);
            i += 22;

            cmd[i++] = lrc;
            cmd[i++] = 0x0D;

            int rlen = CommonIO.SendRecvData(cmd, recv, 10000);

            // The reply is turned into hex text, which isOk9000 then checks.
            rv.strVal = CommonUtils.Hex2String(recv, rlen);
            // The result code is returned, but writePages4Bytes does not use it.
            return CommonIO.getResultCode();

        } catch (Exception e) {
            // Empty text makes isOk9000 fail this page.
            rv.strVal = "";
            Log.e(TAG, "RF_WRITE 예외", e);
            return CommonIO.getResultCode();
        }
    }

    // -------------------------------------------------------------------------
    // Utils
    // -------------------------------------------------------------------------
    // 0x6F 위치부터 끝까지 XOR (0x6F가 없으면 처음부터)
    private static byte calcLrc(byte[] data) {
        // XOR from the first 0x6F byte to the end: {0x01,0x6F,0x02} starts at index 1 and gives
        // 0x6F^0x02 = 0x6D. With no 0x6F, the whole array is XORed.
        int lrc = 0;
        int start = 0;
        for (; start < data.length; start++) {
            if ((data[start] & 0xFF) == 0x6F) break;
        }
        if (start >= data.length) start = 0;
        for (int k = start; k < data.length; k++) lrc ^= (data[k] & 0xFF);
        return (byte) (lrc & 0xFF);
    }

    // rlen 기반으로 응답의 마지막 90 00 위치를 찾아 offset 11부터 최대 16바이트 추출
    private static byte[] extractRscData16(byte[] recv, int rlen) {
        if (recv == null || rlen <= 0) return null;

        // tail is overwritten on each match, so the last 90 00 pair wins; stopping at rlen-1 keeps
        // recv[i+1] inside the received bytes.
        int tail = -1;
        for (int i = 0; i < rlen - 1; i++) {
            if ((recv[i] & 0xFF) == 0x90 && (recv[i+1] & 0xFF) == 0x00) tail = i;
        }
        if (tail < 0) return null;

        // Data is taken from offset 11 up to the status: a last 90 00 at index 27 gives bytes 11
        // to 26 (16), at 20 gives 9 bytes, and at 11 or earlier gives null.
        int start = 11;
        if (start >= tail) return null;

        int dataLen = Math.min(16, tail - start);
        byte[] out = new byte[dataLen];
        System.arraycopy(recv, start, out, 0, dataLen);
        return out;
    }

    private static String data16ToAscii(byte[] data16) {
        if (data16 == null) return "";
        // Stops at the first zero byte: 'O','K',0,'X' gives "OK".
        int end = 0;
        while (end < data16.length && (data16[end] & 0xFF) != 0x00) end++;
        return new String(data16, 0, end, StandardCharsets.US_ASCII);
    }

    private static String bytesToHexSpaced(byte[] d) {
        if (d == null) return "";
        // For example, {0x48,0x0A} gives "48 0A", with no trailing space.
        StringBuilder sb = new StringBuilder(d.length * 3);
        for (int i = 0; i < d.length; i++) {
            sb.append(String.format("%02X", d[i] & 0xFF));
            if (i < d.length - 1) sb.append(' ');
        }
        return sb.toString();
    }

    private static boolean isOk9000(String resp) {
        if (resp == null) return false;
        // Spaces are stripped and case is folded, so both "90 00" and "9000" match. The status
        // word is the last two data bytes, before ETX and BCC: "... 90 00 03 xx".
        String r = resp.replace(" ", "").toUpperCase();
        // For example, "AB 90 00 03 7A" becomes "AB9000037A" of length 10, and offset 2 begins
        // "9000", so this returns true; "90 00" alone has length 4 and fails.
        return r.length() >= 8 && r.startsWith("9000", r.length() - 8);
    }

    private static void sleep(long ms) {
        // An interrupt only ends the wait early; the caller carries on.
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }

    private void toast(String s) {
        // Every caller runs on the main thread, either in a click handler or in a uiPost callback.
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}
