/*
 * Loads a picture, turns it into card-sized JPEG planes and sends them to a USB card printer
 * through the brivara library, then polls job status until the card finishes or fails. The
 * single-thread executor runs the ribbon query, the cache rebuilds and the print job in the order
 * they are queued, while UI work is posted to the main looper. The dirty flags decide whether
 * ensureCaches rebuilds the cached planes before a print. The busy flag allows one job at a time.
 * Each printer exchange sits between CommonIO.Connect and CommonIO.Disconnect, and failures with a
 * known job number also send a CPJ cancel.
 */
package com.calridor.printmanager;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import brivara.pointmanlib.PrinterIO.CommonIO;
import brivara.pointmanlib.PrinterIO.Config_Process;
import brivara.pointmanlib.PrinterIO.PJSData;
import brivara.pointmanlib.PrinterIO.Print_Process;
import brivara.pointmanlib.PrinterIO.PrinterErrorMessage;

public class TestPrintActivity extends BaseNavActivity {

    private static final String TAG = "TestPrintActivity";

    private static final int PICK_IMAGE_REQUEST = 1;
    /**
     * Every print plane is rendered at exactly this width and height, and cropAndResize keeps the
     * 1013:643 aspect ratio (about 1.575) when it fits the source.
     */
    private static final int CARD_W = 1013;
    private static final int CARD_H = 643;

    private ImageView ivCardPreview;

    /**
     * JPEG bytes of the prepared planes, rebuilt by rebuildMainCache and rebuildOverlayCache.
     * Which front arrays are non-null depends on mIsMono at rebuild time.
     */
    private byte[] cFrontColor, cFrontBlack, cFrontAll, cFrontOverlay, cBackOverlay;

    /**
     * True means the matching cache is stale and ensureCaches must rebuild it before the next
     * print. Both start true, so the first print builds everything.
     */
    private boolean dirtyMain = true;
    private boolean dirtyOverlay = true;

    private AlertDialog mProgress;

    /**
     * Passed as the three scramble arguments and the final quality argument of sendOnePrtCmd.
     */
    private static final int OPT_SCRAMBLE = 0;
    private static final int OPT_QUALITY  = 0;
    private static final boolean OVERLAY_ON = true;

    /**
     * One worker thread, so the startup ribbon query, any cache rebuild queued after an image
     * pick, and a print job cannot overlap and run in submission order. shutdownNow in onDestroy
     * interrupts whichever is running.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    private final Handler uiPost = new Handler(Looper.getMainLooper());
    /**
     * Set by compareAndSet in handlePrint and cleared only at the end of runPrintJob's finally, so
     * a second tap while a job runs gets a toast instead of a second job.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);

    static volatile long dbgPrePjsElapsed = -1L;
    static volatile int dbgLastStatus = -1;
    static volatile int dbgLastPCode1 = -1;
    static volatile int dbgLastJobNo = -1;

    /**
     * Source image for every rebuild; it starts as the bundled drawable and is replaced by each
     * successful pick.
     */
    private Bitmap bImgOriginal;

    /** 리본 정보 */
    private int mRibbonID = 0;
    /**
     * Defaults apply until parseRibbonInfo receives a usable reply; the startup query and the
     * post-print refresh can overwrite them.
     */
    private boolean mIsMono = false;
    private String mRibbonType = "31";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_print);
        setupNav();

        ivCardPreview = findViewById(R.id.iv_card_preview);

        findViewById(R.id.btn_select_image).setOnClickListener(v -> openImagePicker());
        findViewById(R.id.btn_print).setOnClickListener(v -> handlePrint());
        // The signature button queues one PJS status query on the worker thread and only logs when
        // parsePJS yields null; nothing is shown to the user.
        findViewById(R.id.btn_signature).setOnClickListener(v -> exec.execute(() -> {
            byte[] rc = new byte[128];
            Arrays.fill(rc, (byte) 0);
            Print_Process.sendPJSCmd(rc);
            PJSData pjsData = parsePJS(rc);
            if (pjsData == null) {
                Log.e(TAG, "parsePJS() returned null");
            }
        }));

        // 기본 이미지 로드
        try {
            // If decoding fails, bImgOriginal stays null and handlePrint refuses to print until
            // the user picks an image.
            bImgOriginal = BitmapFactory.decodeResource(getResources(), R.drawable.selfprint);
            if (bImgOriginal != null) {
                ivCardPreview.setImageBitmap(bImgOriginal);
                dirtyMain = true;
                dirtyOverlay = true;
            }
        } catch (Exception e) {
            Log.w(TAG, "기본 이미지 로드 실패: " + e.getMessage());
        }

        // 백그라운드에서 USB 초기화 + 리본 정보 조회
        exec.execute(this::initUsbAndLoadRibbon);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupts a running print job; its poll loop checks the interrupt flag and Thread.sleep
        // throws, so the job reaches its finally block and disconnects.
        exec.shutdownNow();
        dismissProgress();
    }

    // =========================================================================
    // 리본 정보 초기화
    // =========================================================================

    private void initUsbAndLoadRibbon() {

        String ribbonStrVal = null;

        // Disconnect runs in finally even when Connect or getCRS throws. On any exception
        // ribbonStrVal stays null and parseRibbonInfo keeps the current defaults.
        try {

            CommonIO.Connect();
            Config_Process.ReturnValue rv = new Config_Process.ReturnValue();
            int rc = Config_Process.getCRS(rv);
            ribbonStrVal = rv.strVal;
            Log.d(TAG, "getCRS rc=" + rc + " strVal=" + ribbonStrVal);

        } catch (Exception e) {
            Log.w(TAG, "getCRS 예외: " + e.getMessage());

        } finally {
            try { CommonIO.Disconnect(); } catch (Exception ignore) {}
        }

        final String finalRibbonStrVal = ribbonStrVal;

        // The ribbon fields are written on the main thread through this post, not on the worker
        // thread.
        uiPost.post(() -> parseRibbonInfo(finalRibbonStrVal));
    }

    private void parseRibbonInfo(String strVal) {

        try {

            // Needs at least four characters. Example: "3412…" sets mIsMono true, parses "12" as
            // hex 18 for ribbonConverter and stores "12" as the type. Non-hex characters in
            // positions 2–3 throw into the catch after mIsMono and dirtyMain are already updated,
            // leaving ID and type unchanged.
            if (!TextUtils.isEmpty(strVal) && strVal.length() >= 4) {
                mIsMono     = "34".equals(strVal.substring(0, 2));
                // The front planes depend on the mode, so they are built again for the next print.
                dirtyMain   = true;

                // substring(2,4) = 리본 ID (16진수)
                mRibbonID   = ribbonConverter(Integer.parseInt(strVal.substring(2, 4), 16));
                mRibbonType = strVal.substring(2, 4);

                Log.d(TAG, "ribbon IsMono=" + mIsMono
                        + " ID=0x" + String.format("%02X", mRibbonID)
                        + " Type=" + mRibbonType);
            } else {

                Log.w(TAG, "리본 정보 없음 → 기본값(YMCKO) 유지");
            }
        } catch (Exception e) {
            Log.w(TAG, "parseRibbonInfo 예외: " + e.getMessage());
        }
    }

    /**
     * The result comes back through onActivityResult under PICK_IMAGE_REQUEST.
     */
    private void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks, other request codes and intents without a URI are ignored, leaving the
        // current image in place.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {

            Uri uri = data.getData();

            try {

                // Decodes on the main thread. Unreadable streams surface as IOException from
                // loadBitmapFromUri and end in the toast in the catch below.
                Bitmap selected = loadBitmapFromUri(uri);
                if (selected == null) {
                    toast(getString(R.string.str_image_load_failed));
                    return;
                }

                bImgOriginal = selected;
                dirtyMain = true;
                dirtyOverlay = true;

                ivCardPreview.setImageBitmap(bImgOriginal);

                // Builds the caches ahead of time on the worker thread so the print that follows
                // finds both dirty flags cleared and starts sending sooner.
                exec.execute(() -> {
                    rebuildMainCache();
                    rebuildOverlayCache();
                    Log.d(TAG, "print cache ready");
                });

            } catch (Exception e) {
                Log.e(TAG, "이미지 로드 오류", e);
                toast(getString(R.string.str_image_load_error) + ": " + e.getMessage());
            }
        }
    }

    // =========================================================================
    // 인쇄
    // =========================================================================

    private void handlePrint() {
        if (bImgOriginal == null) {
            toast(getString(R.string.str_select_image_first));
            return;
        }

        // A non-empty ribbon type is required before printing.
        if (mRibbonType.isEmpty()) {
            toast(getString(R.string.str_ribbon_info_loading));
            return;
        }

        if (!busy.compareAndSet(false, true)) {
            toast(getString(R.string.str_already_printing));
            return;
        }

        // Start time of the whole job, used only in the timing log once the card completes.
        final long clickMs = System.currentTimeMillis();
        showProgress(getString(R.string.str_printing));
        exec.execute(() -> runPrintJob(clickMs));
    }

    private void runPrintJob(long clickMs) {
        boolean connected = false;
        try {

            // Runs on the worker thread and rebuilds only stale caches, so a print right after a
            // pick usually reuses the prebuilt planes.
            ensureCaches();
            byte[] frontColor = cFrontColor;
            // In colour mode only the colour plane is sent and the black and all planes go as
            // null. In mono mode all three come from the mono branch of rebuildMainCache.
            byte[] frontBlack = mIsMono ? cFrontBlack : null;
            byte[] frontAll   = mIsMono ? cFrontAll : null;
            boolean mono1Bit  = !mIsMono;

            // Checked before connecting, so connected stays false and finally skips Disconnect.
            if (mRibbonID == 0xFF) {

                handleFail(getString(R.string.str_ribbon_error_title), getString(R.string.str_ribbon_error_msg), null);
                return;
            }

            int rcConn = CommonIO.Connect();
            Log.d(TAG, "Connect rc=" + rcConn);
            // A non-zero Connect code aborts with no job number, so handleFail sends no CPJ and
            // finally does not disconnect.
            if (rcConn != 0) {

                handleFail(getString(R.string.str_printing_ng_connect), getString(R.string.str_connect_failed_detail, rcConn), null);
                return;
            }
            connected = true;

            long tSend = System.currentTimeMillis();

            // The three back-side planes are null, both overlay planes are sent, and the card is
            // ejected at the front.
            int rlen = Print_Process.sendOnePrtCmd(
                    frontColor, frontBlack, frontAll,
                    null, null, null,
                    cFrontOverlay, cBackOverlay,
                    mono1Bit,
                    false,
                    false,
                    mIsMono,
                    mRibbonID,
                    Print_Process.CardEjectOption.FRONT_EJECT,
                    OPT_SCRAMBLE, OPT_SCRAMBLE, OPT_SCRAMBLE, OPT_QUALITY
            );

            // The library reports the printer's reply code through static fields, so it is read
            // right after the command, before the next call overwrites it.
            int preStatusCode = PrinterErrorMessage.stCode;
            Log.d(TAG, "sendOnePrtCmd rc=" + rlen + " reply=0x" + String.format("%04X", preStatusCode));

            if (rlen != 0) {

                handleFail(getString(R.string.str_printing_ng_data), getString(R.string.str_print_cmd_failed, rlen, String.format("%04X", preStatusCode)), null);
                return;
            }

            // Two-phase poll every 300 ms. Before entry, status 0 means wait and 1 marks the job
            // as printing. After entry, 1 means wait and 0 means finished, with pCode[1] deciding
            // success. Status 255 or -1, or any other value, fails in either phase. The loop exits
            // only by return, interruption or an exception.
            byte[] rc = new byte[128];
            boolean enteredPrint = false;
            long tStartPrint = 0;

            while (true) {

                // Breaking here skips every dialog; finally still disconnects, closes the progress
                // popup and clears busy.
                if (Thread.currentThread().isInterrupted()) break;

                Arrays.fill(rc, (byte) 0);
                rlen = Print_Process.sendPJSCmd(rc);
                PJSData pjs = parsePJS(rc);
                int status = pjs.mPrinterStatus;
                Integer jobNo = pjs.mPrinterJobNumber;
                int stCode  = PrinterErrorMessage.stCode;
                String stMsg = PrinterErrorMessage.strErrMsg;

                Log.e(TAG, "PJS rc=" + rlen + " entered=" + enteredPrint
                        + " status=" + status + " job=" + jobNo
                        + " code=0x" + String.format("%04X", stCode));

                // Only reply codes 0 and 3 are read as a valid status answer; any other code is a
                // communication failure.
                if (rlen == 0 || rlen == 3) {
                    if (enteredPrint) {
                        if (status == 0) {
                            // pCode[1] is CommonIO's result code stored by parsePJS; 0 or 6 counts
                            // as success, and any other value fails with a CPJ attempt.
                            byte pjsSc1Final = (pjs.pCode != null && pjs.pCode.length > 1) ? pjs.pCode[1] : 0;
                            if (pjsSc1Final == 0 || pjsSc1Final == 6) {
                                long completeMs = System.currentTimeMillis();
                                Log.e(TAG, "인쇄 타이밍 — total=" + (completeMs - clickMs)
                                        + "ms click→sendCmd=" + (tSend - clickMs)
                                        + "ms printDuration=" + (completeMs - tStartPrint) + "ms");
                                // Runs while still connected, before finally disconnects, so the
                                // ribbon state can be re-read after the card is done.
                                try {
                                    Config_Process.ReturnValue postRv = new Config_Process.ReturnValue();
                                    int postRc = Config_Process.getCRS(postRv);
                                    Log.d(TAG, "post-print getCRS rc=" + postRc + " strVal=" + postRv.strVal);
                                    final String finalStrVal = postRv.strVal;
                                    uiPost.post(() -> refreshRibbonInfo(finalStrVal));
                                } catch (Exception e) {
                                    Log.w(TAG, "post-print getCRS 예외: " + e.getMessage());
                                }
                                handleSuccess();
                            } else {
                                Log.w(TAG, "status=0x00 이지만 pCode[1]=0x" + String.format("%02X", pjsSc1Final)
                                        + " → 실패로 판단, CPJ 시도");

                                String pjsDetail = "status=0x00, pCode[1]=0x" + String.format("%02X", pjsSc1Final);
                                handleFail(getString(R.string.str_printing_ng), pjsDetail, jobNo);
                            }
                            return;
                        } else if (status == 1) {
                            Thread.sleep(300);
                        } else if (status == 255 || status == -1) {

                            // status & 0xFF prints -1 as FF, so both error values share one
                            // display form.
                            String midErrorDetail = getString(R.string.str_print_mid_error,
                                    String.format("%02X", status & 0xFF),
                                    String.format("%04X", stCode));
                            handleFail(getString(R.string.str_printing_ng), midErrorDetail, jobNo);
                            return;
                        } else {

                            Log.w(TAG, "인쇄 중 예상 못한 status=0x" + String.format("%02X", status) + " → 안전을 위해 CPJ 시도");
                            String pjsDetail = "Unexpected status=0x" + String.format("%02X", status);
                            handleFail(getString(R.string.str_printing_ng), pjsDetail, jobNo);
                            return;
                        }
                    } else {

                        if (status == 0) {

                            Thread.sleep(300);
                        } else if (status == 1) {

                            // tStartPrint marks the first status-1 answer, which the completion
                            // log uses for printDuration.
                            enteredPrint = true;
                            tStartPrint = System.currentTimeMillis();
                            Thread.sleep(300);
                        } else if (status == 255 || status == -1) {

                            String preErrorDetail = getString(R.string.str_print_pre_error,
                                    String.format("%02X", status & 0xFF),
                                    String.format("%04X", stCode));
                            handleFail(getString(R.string.str_printing_ng), preErrorDetail, jobNo);
                            return;
                        } else {
                            Log.w(TAG, "인쇄 시작 전 예상 못한 status=0x" + String.format("%02X", status) + " → 안전을 위해 CPJ 시도");

                            String preUnkDetail = "Unexpected status=0x" + String.format("%02X", status);
                            handleFail(getString(R.string.str_printing_ng), preUnkDetail, jobNo);
                            return;
                        }
                    }
                } else {

                    String pjsError = getString(R.string.str_pjs_comm_failed, rlen, stMsg);
                    handleFail(getString(R.string.str_printing_ng_pjs), pjsError, jobNo);
                    return;
                }
            }

        } catch (InterruptedException ie) {
            // Restores the interrupt flag cleared by the thrown exception, so the executor can
            // still see the shutdown request.
            Thread.currentThread().interrupt();
            Log.w(TAG, "인쇄 중단", ie);
            uiPost.post(() -> {

                dismissProgress();
                showErrorDialog(getString(R.string.str_printing_interrupted), getString(R.string.str_check_usb_printer));
            });
        } catch (Exception e) {
            Log.e(TAG, "runPrintJob 예외", e);
            final String msg = (e.getMessage() == null) ? "Unknown" : e.getMessage();
            uiPost.post(() -> {
                dismissProgress();
                showErrorDialog(getString(R.string.str_printing_exception), msg);
            });

        } finally {

            // handleFail and handleSuccess have already posted their dialogs. The dismiss posted
            // here runs after them and finds mProgress null, so the result dialog stays up. Busy
            // is cleared last, after disconnect.
            if (connected) {
                try { CommonIO.Disconnect(); } catch (Exception ignore) {}
            }
            uiPost.post(this::dismissProgress);
            busy.set(false);
        }
    }

    private void handleSuccess() {
        uiPost.post(() -> {
            dismissProgress();
            showInfoDialog(getString(R.string.str_printing_ok), getString(R.string.str_printing_complete_eject));
        });
    }

    /**
     * Runs on the worker thread. The dialog is posted to the UI, but the CPJ attempt runs
     * synchronously while the connection is still open.
     */
    private void handleFail(String title, String msg, Integer jobNo) {
        Log.e(TAG, "FAIL [" + title + "] " + msg + " jobNo=" + jobNo);

        uiPost.post(() -> {

            dismissProgress();
            showErrorDialog(title, msg);
        });

        // Only positive job numbers from a status reply trigger recovery; failures before polling
        // pass null.
        if (jobNo != null && jobNo > 0) {
            tryRecoverPrinter(jobNo);
        }
    }

    /**
     * The CPJ outcome is only logged, and exceptions are swallowed so runPrintJob's finally still
     * disconnects.
     */
    private void tryRecoverPrinter(int jobNo) {

        try {
            Log.d(TAG, "프린터 복구 시도 (CPJ 명령 전송)... JobNo: " + jobNo);

            int rlen = Print_Process.sendCPJCmd(
                    jobNo,
                    Print_Process.CPJEjectOption.IN_PRINTER
            );

            int status = PrinterErrorMessage.stCode;
            String msg = PrinterErrorMessage.strErrMsg;

            Log.d(TAG, "CPJ 응답 rlen=" + rlen + " status=0x" + String.format("%04X", status) + msg);

            if (status == 0) {

                Log.d(TAG, "프린터 취소 명령(CPJ) 성공");
            } else {

                Log.w(TAG, "CPJ 실패. status=0x" + String.format("%04X", status));
            }

        } catch (Exception e) {

            Log.e(TAG, "recover 예외 발생", e);
        }
    }

    // reply[0], reply[1] 과 CommonIO 결과 코드(pCode[1])로 PJSData 생성
    private PJSData parsePJS(byte[] reply) {
        // pCode[0] is fixed at 0. Only the first two reply bytes are used; the rest of the
        // 128-byte buffer is ignored.
        byte[] pCode = new byte[]{0, (byte) CommonIO.getResultCode()};
        return new PJSData(pCode, reply[0], reply[1]);
    }

    //캐시, 이미지 가공
    private void ensureCaches() {
        if (dirtyMain) rebuildMainCache();
        if (dirtyOverlay) rebuildOverlayCache();
    }

    //전면컬러,전면흑백,전면모노 캐시 생성
    private void rebuildMainCache() {
        // With no image, the flag stays dirty and the front arrays keep their old values.
        if (bImgOriginal == null) return;

        // Cleared first so a mode switch leaves no stale plane from the other mode.
        cFrontColor = null; cFrontBlack = null; cFrontAll = null;

        Bitmap img = prepareForPrint(bImgOriginal);

        // Colour mode encodes only the prepared image. Mono mode sends an all-black card as the
        // colour plane (quality 99) and as the black plane (quality 100), with the prepared image
        // as the all plane.
        if (!mIsMono) {
            cFrontColor = toJpeg(img, 100);
        } else {
            Bitmap base = blackBitmap(CARD_W, CARD_H);
            cFrontColor = toJpeg(base, 99);
            cFrontBlack = toJpeg(base, 100);
            cFrontAll   = toJpeg(img, 100);
        }
        dirtyMain = false;
    }

    // 레이저코팅 오버레이 이미지
    private void rebuildOverlayCache() {
        // The overlays depend only on the card size, not on the picked image; both sides get the
        // same black-card JPEG.
        Bitmap base = blackBitmap(CARD_W, CARD_H);
        cFrontOverlay = toJpeg(base, 100);
        cBackOverlay  = toJpeg(base, 100);
        dirtyOverlay = false;
    }

    private Bitmap loadBitmapFromUri(Uri uri) throws IOException {
        Bitmap bm;
        // The stream is opened twice, once here and once in getExifRotation, because decodeStream
        // consumes it and EXIF must be read from the start.
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            if (is == null) throw new IOException("InputStream null");
            bm = BitmapFactory.decodeStream(is);
        }
        if (bm == null) throw new IOException("decodeStream null");
        int rot = getExifRotation(uri);
        return (rot != 0) ? rotateBitmap(bm, rot) : bm;
    }

    /**
     * Only the three plain rotations are mapped; flips, transposes, missing tags and any read
     * error give 0.
     */
    private int getExifRotation(Uri uri) {
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            if (is == null) return 0;
            ExifInterface e = new ExifInterface(is);
            int ori = e.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (ori) {
                case ExifInterface.ORIENTATION_ROTATE_90:  return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (Exception e) { return 0; }
    }

    private Bitmap prepareForPrint(Bitmap src) {
        if (src == null) return null;
        Bitmap p = src;
        // Portrait sources are turned by 270 degrees so the long side runs along the card. For
        // example, 3000x4000 becomes 4000x3000 before cropping.
        if (p.getHeight() > p.getWidth()) p = rotateBitmap(p, 270);
        p = cropAndResize(p, CARD_W, CARD_H);

        p = applySaturation(p, 1.1f);   // 채도 약간 상승
        p = sharpen(p, 0.15f);          // 적당한 샤픈
        return p;
    }

    /**
     * Centre crop to the target ratio, then scale. Example: 4000x3000 (ratio 1.333 < 1.575) keeps
     * full width and 2538 rows starting at top 231. A wide 1920x1080 keeps 1701 columns starting
     * at left 109.
     */
    private Bitmap cropAndResize(Bitmap src, int outW, int outH) {
        if (src == null) return null;
        int sw = src.getWidth(), sh = src.getHeight();
        if (sw <= 0 || sh <= 0) return null;
        float dstRatio = (float) outW / outH, srcRatio = (float) sw / sh;
        Rect r;
        if (srcRatio > dstRatio) { int nw = Math.max(1, Math.min((int)(sh * dstRatio), sw)); int left = (sw - nw) / 2; r = new Rect(left, 0, left + nw, sh); }
        else { int nh = Math.max(1, Math.min((int)(sw / dstRatio), sh)); int top = (sh - nh) / 2; r = new Rect(0, top, sw, top + nh); }
        Bitmap out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        new Canvas(out).drawBitmap(src, r, new Rect(0, 0, outW, outH), p);
        return out;
    }

    /**
     * ColorMatrix.setSaturation treats 1 as identity, so 1.1 raises saturation by 10 percent. The
     * result is always a new ARGB_8888 bitmap.
     */
    private static Bitmap applySaturation(Bitmap src, float sat) {
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        android.graphics.ColorMatrix cm = new android.graphics.ColorMatrix();
        cm.setSaturation(sat);
        p.setColorFilter(new android.graphics.ColorMatrixColorFilter(cm));
        new Canvas(out).drawBitmap(src, 0, 0, p);
        return out;
    }

    /**
     * Border pixels are copied unchanged, and alpha is taken from the centre pixel.
     */
    private Bitmap sharpen(Bitmap src, float amount) {
        if (src == null) return null;
        int w = src.getWidth(), h = src.getHeight();
        int[] px = new int[w * h];
        int[] out = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);

        // 간단 언샤프 마스크
        float[] k = new float[] {
                0, -amount, 0,
                -amount, 1 + 4 * amount, -amount,
                0, -amount, 0
        };

        // The copy keeps the one-pixel frame the loop skips; images under three pixels wide or
        // high come back unchanged.
        System.arraycopy(px, 0, out, 0, px.length);
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                float r = 0, g = 0, b = 0;
                int idx = 0;
                for (int ky = -1; ky <= 1; ky++) {
                    for (int kx = -1; kx <= 1; kx++) {
                        int c = px[(y + ky) * w + (x + kx)];
                        // The kernel weights sum to 1, so flat areas stay the same. With amount
                        // 0.15, a centre of 100 and four neighbours of 80 give 160 - 48 = 112.
                        float kv = k[idx++];
                        r += ((c >>> 16) & 0xFF) * kv;
                        g += ((c >>> 8) & 0xFF) * kv;
                        b += (c & 0xFF) * kv;
                    }
                }
                int a = (px[y*w+x] >>> 24) & 0xFF;
                // The (int) cast truncates toward zero, and clamp then keeps each channel in
                // 0–255.
                int ri = clamp((int) r), gi = clamp((int) g), bi = clamp((int) b);
                out[y*w+x] = (a<<24) | (ri<<16) | (gi<<8) | bi;
            }
        }
        Bitmap img = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        img.setPixels(out, 0, w, 0, 0, w, h);
        return img;
    }

    private int clamp(int v) { return Math.max(0, Math.min(255, v)); }

    private Bitmap rotateBitmap(Bitmap b, int deg) {
        Matrix m = new Matrix(); m.postRotate(deg);
        // Rotation is about the origin, and createBitmap shifts the result into view, so 90 and
        // 270 swap width and height. The true flag enables filtering.
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
    }

    /**
     * Quality is JPEG quality from 0 to 100; a null bitmap gives a null array, which is passed on
     * as is.
     */
    private byte[] toJpeg(Bitmap bmp, int quality) {
        if (bmp == null) return null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        return bos.toByteArray();
    }

    private Bitmap blackBitmap(int w, int h) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(bmp).drawColor(Color.BLACK);
        return bmp;
    }

    // =========================================================================
    // UI 헬퍼
    // =========================================================================

    // 인쇄 진행 중 팝업
    private void showProgress(String msg) {
        // Posted so callers on any thread can use it. Any previous popup is dismissed first,
        // leaving at most one in mProgress.
        uiPost.post(() -> {
            if (isFinishing() || isDestroyed()) return;
            dismissProgress();

            ProgressBar bar = new ProgressBar(this);
            bar.setIndeterminate(true);
            TextView tv = new TextView(this);
            tv.setText(msg);
            tv.setPadding(32, 0, 0, 0);

            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setGravity(android.view.Gravity.CENTER_VERTICAL);
            ll.setPadding(48, 40, 48, 40);
            ll.setBackgroundColor(Color.WHITE);
            ll.addView(bar);
            ll.addView(tv);

            mProgress = new AlertDialog.Builder(this)
                    .setView(ll)
                    .setCancelable(false)
                    .create();
            if (mProgress.getWindow() != null) {
                // A transparent window background leaves only the white LinearLayout visible.
                mProgress.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
            }
            mProgress.show();
        });
    }

    private void dismissProgress() {  // 항상 메인스레드로 보냄
        // Off the main thread, the method re-posts itself and returns, so mProgress is only
        // touched on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            uiPost.post(this::dismissProgress);
            return;
        }
        try {
            if (mProgress != null && mProgress.isShowing()) mProgress.dismiss();
        } catch (Exception ignore) {}
        mProgress = null;
    }

    private void showErrorDialog(String title, String msg) {
        // Not cancelable, so the user must press OK to dismiss an error.
        if (isFinishing() || isDestroyed()) return;// Activity 종료 상태 가드(윈도우 누수/크래시 방지)
        try {
            showWhiteDialog(
                    new AlertDialog.Builder(this)
                            .setTitle(title)
                            .setMessage(msg)
                            .setCancelable(false)
                            .setPositiveButton("OK", (d, w) -> d.dismiss())
            );
        } catch (Exception e) {
            // If building or showing the dialog throws, the same text is still shown as a long
            // toast.
            Toast.makeText(this, title + ": " + msg, Toast.LENGTH_LONG).show();
        }
    }

    // 인쇄 완료 안내 다이얼로그
    private void showInfoDialog(String title, String msg) {
        // Unlike the error dialog, this one can be dismissed by tapping outside or pressing back.
        if (isFinishing() || isDestroyed()) return;
        try {
            showWhiteDialog(
                    new AlertDialog.Builder(this)
                            .setTitle(title)
                            .setMessage(msg)
                            .setCancelable(true)
                            .setPositiveButton("OK", (d, w) -> d.dismiss())
            );
        } catch (Exception e) {
            Toast.makeText(this, title + ": " + msg, Toast.LENGTH_LONG).show();
        }
    }

    private void toast(String msg) {
        // Called only from main-thread callbacks here.
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
