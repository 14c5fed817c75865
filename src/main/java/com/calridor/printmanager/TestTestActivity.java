/*
 * Lets the user place coloured squares on an on-screen canvas, drag and resize them, and print the
 * result as a single card on a printer reached through CommonIO. At startup a single background
 * executor connects once to read the ribbon information, which the main thread then parses into
 * mIsMono, mRibbonID and mRibbonType. Pressing print draws the canvas to a bitmap on the main
 * thread and hands it to the same executor. There it is rotated and cropped to the card size,
 * encoded as JPEG, sent, and the printer status is polled until a final state is reached. Results
 * go back to the main thread through uiPost, and the busy flag allows only one job at a time.
 */
package com.calridor.printmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import brivara.pointmanlib.PrinterIO.CommonIO;
import brivara.pointmanlib.PrinterIO.Config_Process;
import brivara.pointmanlib.PrinterIO.PJSData;
import brivara.pointmanlib.PrinterIO.Print_Process;
import brivara.pointmanlib.PrinterIO.PrinterErrorMessage;

public class TestTestActivity extends AppCompatActivity {

    private static final String TAG = "TestTestActivity";

    /**
     * Output card size in pixels; scaleToPrint crops and scales every job to exactly this
     * landscape size, and the black filler images use it too.
     */
    private static final int CARD_W = 1013;
    private static final int CARD_H = 643;

    // 드래그/리사이즈 제한
    private static final int BLOCK_SIZE_DP = 60;
    /**
     * Neither drag nor resize can make a block smaller than this, so the resize handle
     * (HANDLE_SIZE_DP) always stays inside a visible block.
     */
    private static final int MIN_BLOCK_SIZE_DP = 30;
    private static final int HANDLE_SIZE_DP = 16;

    // 빨주노초 순서
    private static final int[] BLOCK_COLORS = {
            0xFFE53935, // 빨강 (Red)
            0xFFFB8C00, // 주황 (Orange)
            0xFFFDD835, // 노랑 (Yellow)
            0xFF43A047  // 초록 (Green)
    };

    // 인쇄 옵션
    private static final boolean OVERLAY_ON = true;
    /**
     * Passed as the three scramble arguments and the quality argument of sendOnePrtCmd; both are
     * zero for every job.
     */
    private static final int OPT_SCRAMBLE = 0;
    private static final int OPT_QUALITY = 0;

    /**
     * Only read or replaced on the main thread, because showProgress builds it inside a posted
     * runnable and dismissProgress reposts itself when called off the main thread.
     */
    private AlertDialog mProgress;
    /**
     * Stays empty until parseRibbonInfo succeeds; handlePrint uses the empty value to refuse
     * printing before ribbon data is known.
     */
    private String  mRibbonType = "";
    private boolean mIsMono     = false;
    private int     mRibbonID   = 0;

    /**
     * One worker thread runs both loadRibbonInfo and runPrintJob, so a print submitted early waits
     * behind the ribbon query instead of using the connection at the same time.
     */
    private final ExecutorService exec    = Executors.newSingleThreadExecutor();
    /**
     * Set by handlePrint with compareAndSet and cleared in the finally block of runPrintJob, so a
     * second tap during a job is turned away with a toast.
     */
    private final AtomicBoolean   busy    = new AtomicBoolean(false);
    private final Handler         uiPost  = new Handler(Looper.getMainLooper());

    private FrameLayout flCanvas;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.applyLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_test);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        flCanvas = findViewById(R.id.fl_tt_canvas);

        findViewById(R.id.btn_tt_back).setOnClickListener(v -> finish());

        int[] colorBtnIds = {
                R.id.btn_tt_red, R.id.btn_tt_orange, R.id.btn_tt_yellow, R.id.btn_tt_green
        };
        for (int i = 0; i < colorBtnIds.length; i++) {
            final int color = BLOCK_COLORS[i];
            findViewById(colorBtnIds[i]).setOnClickListener(v -> addColorBlock(color));
        }

        findViewById(R.id.btn_tt_print).setOnClickListener(v -> handlePrint());

        // Queued on the worker because it opens a printer connection; the parsed values reach the
        // fields only later, through a runnable posted to the main thread.
        exec.execute(this::loadRibbonInfo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupts a running print job, which makes its sleeps throw InterruptedException and
        // ends its polling loop.
        exec.shutdownNow();
        dismissProgress();
    }

    // =====================================================
    //  컬러 블록 추가
    // =====================================================

    private void addColorBlock(int color) {
        // A width of 0 means the canvas has not been laid out yet, so centring would put the block
        // at negative margins; the add waits for the first layout pass instead.
        if (flCanvas.getWidth() == 0) {
            flCanvas.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so the block is added once, not on every later layout pass.
                    flCanvas.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    addColorBlockNow(color);
                }
            });
        } else {
            addColorBlockNow(color);
        }
    }

    private void addColorBlockNow(int color) {
        // Sizes are converted from dp to pixels and truncated; at density 2.0 the block is 120 px,
        // the handle 32 px and the minimum 60 px.
        float density = getResources().getDisplayMetrics().density;
        int blockPx    = (int)(BLOCK_SIZE_DP     * density); // 실제 배치 크기
        int handlePx   = (int)(HANDLE_SIZE_DP     * density);
        int minPx      = (int)(MIN_BLOCK_SIZE_DP  * density);

        FrameLayout block = new FrameLayout(this);

        View colorView = new View(this);
        colorView.setBackgroundColor(color);
        block.addView(colorView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View handle = new View(this);
        handle.setBackgroundColor(0xCCFFFFFF);
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(handlePx, handlePx);
        hp.gravity = Gravity.BOTTOM | Gravity.END;
        block.addView(handle, hp);

        // 배치 위치: 캔버스 중앙
        int startLeft = (flCanvas.getWidth()  - blockPx) / 2;
        // For an 800×500 canvas and a 120 px block the block starts at left 340, top 190; a canvas
        // smaller than the block gives negative margins.
        int startTop  = (flCanvas.getHeight() - blockPx) / 2;

        FrameLayout.LayoutParams blockLp = new FrameLayout.LayoutParams(blockPx, blockPx);
        blockLp.leftMargin = startLeft;
        blockLp.topMargin  = startTop;
        block.setLayoutParams(blockLp);

        // Touching the colour area drags the block and touching the white corner handle resizes
        // it; the handle is added after the colour view, so it sits on top and gets its own
        // touches.
        colorView.setOnTouchListener(new DragTouchListener(flCanvas, block));
        handle.setOnTouchListener(new ResizeTouchListener(flCanvas, block, minPx));

        flCanvas.addView(block);
    }

    // =====================================================
    //  터치 리스너
    // =====================================================

    /**
     * 블록 드래그 이동 - 캔버스 영역 밖으로 나갈 수 없음
     */
    private static class DragTouchListener implements View.OnTouchListener {
        /**
         * Position is stored only in the block's leftMargin and topMargin, which both touch
         * listeners read and change.
         */
        private final FrameLayout parent, block;
        /**
         * Raw screen coordinates are recorded, so the offset stays correct while the block itself
         * moves under the finger.
         */
        private float startX, startY, initLeft, initTop;

        DragTouchListener(FrameLayout parent, FrameLayout block) {
            this.parent = parent;
            this.block  = block;
        }

        @Override
        public boolean onTouch(View v, MotionEvent evt) {
            switch (evt.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX   = evt.getRawX();
                    startY   = evt.getRawY();
                    initLeft = ((FrameLayout.LayoutParams) block.getLayoutParams()).leftMargin;
                    initTop  = ((FrameLayout.LayoutParams) block.getLayoutParams()).topMargin;
                    // Keeps ancestor views from taking over the gesture while dragging; the flag
                    // is released on UP or CANCEL.
                    parent.requestDisallowInterceptTouchEvent(true);
                    return true;

                case MotionEvent.ACTION_MOVE:
                    float newLeft = initLeft + (evt.getRawX() - startX);
                    float newTop  = initTop  + (evt.getRawY() - startY);
                    // Clamps so the block stays fully inside the canvas; for a 500 px wide canvas
                    // and a 180 px block, a computed left of 350 becomes 320 and −20 becomes 0.
                    newLeft = Math.max(0, Math.min(newLeft, parent.getWidth()  - block.getWidth()));
                    newTop  = Math.max(0, Math.min(newTop,  parent.getHeight() - block.getHeight()));
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) block.getLayoutParams();
                    lp.leftMargin = (int) newLeft;
                    lp.topMargin  = (int) newTop;
                    block.setLayoutParams(lp);
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    parent.requestDisallowInterceptTouchEvent(false);
                    return true;
            }
            // Other actions are reported as unhandled.
            return false;
        }
    }

    /**
     * 핸들 드래그로 블록 크기 조절
     */
    private static class ResizeTouchListener implements View.OnTouchListener {
        /**
         * The block grows from its fixed top-left corner; only width and height in the layout
         * params change.
         */
        private final FrameLayout parent, block;
        private final int minPx;
        private float startX, startY;
        private int   initW, initH;

        ResizeTouchListener(FrameLayout parent, FrameLayout block, int minPx) {
            this.parent = parent;
            this.block  = block;
            this.minPx  = minPx;
        }

        @Override
        public boolean onTouch(View v, MotionEvent evt) {
            switch (evt.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = evt.getRawX();
                    startY = evt.getRawY();
                    initW  = block.getWidth();
                    initH  = block.getHeight();
                    parent.requestDisallowInterceptTouchEvent(true);
                    return true;

                case MotionEvent.ACTION_MOVE:
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) block.getLayoutParams();
                    // The minimum is applied before the canvas limit, so near the right edge the
                    // canvas limit wins and can leave the block narrower than minPx.
                    int newW = (int) Math.max(minPx, initW + (evt.getRawX() - startX));
                    int newH = (int) Math.max(minPx, initH + (evt.getRawY() - startY));
                    // Keeps the right and bottom edges inside the canvas; at leftMargin 300 in a
                    // 500 px canvas the width cannot go past 200.
                    newW = Math.min(newW, parent.getWidth()  - lp.leftMargin);
                    newH = Math.min(newH, parent.getHeight() - lp.topMargin);
                    lp.width  = newW;
                    lp.height = newH;
                    block.setLayoutParams(lp);
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    parent.requestDisallowInterceptTouchEvent(false);
                    return true;
            }
            return false;
        }
    }

    // =====================================================
    //  리본 정보 로드
    // =====================================================

    private void loadRibbonInfo() {
        // Stays null if connecting or the query throws, and parseRibbonInfo then leaves every
        // field unchanged.
        String info = null;
        try {
            CommonIO.Connect();
            Config_Process.ReturnValue ret = new Config_Process.ReturnValue();
            Config_Process.getCRS(ret);
            info = ret.strVal;
        } catch (Exception e) {
            Log.w(TAG, "getCRS 예외: " + e.getMessage());
        } finally {
            // Disconnects even after a failure; an exception from Disconnect itself is dropped.
            try { CommonIO.Disconnect(); } catch (Exception ignored) {}
        }
        final String result = info;
        // Parsing is posted to the main thread, where handlePrint reads the same fields.
        uiPost.post(() -> parseRibbonInfo(result));
    }

    private void parseRibbonInfo(String info) {
        try {
            // Needs at least four characters: the first two are compared with "34" to set mIsMono,
            // and the next two are read as a hexadecimal byte.
            if (info != null && info.length() >= 4) {
                mIsMono     = "34".equals(info.substring(0, 2));
                // Parses the two characters as base 16, so "0A" gives 10, which
                // BaseNavActivity.ribbonConverter maps to the ribbon id.
                mRibbonID   = ribbonConverter(Integer.parseInt(info.substring(2, 4), 16));
                // Assigned last, so if the hex parse throws, the type stays empty and printing
                // stays blocked, even though mIsMono may already be set.
                mRibbonType = info.substring(2, 4);
            }
        } catch (Exception e) {
            Log.w(TAG, "parseRibbonInfo 예외: " + e.getMessage());
        }
    }

    // =====================================================
    //  인쇄 진입
    // =====================================================

    private void handlePrint() {
        // An empty type means the ribbon query has not finished, failed, or returned a short
        // string.
        if (mRibbonType.isEmpty()) {
            Toast.makeText(this, R.string.str_ribbon_info_loading, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!busy.compareAndSet(false, true)) {
            Toast.makeText(this, R.string.str_already_printing, Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog is built in a posted runnable, so it appears only after this method returns.
        showProgress(getString(R.string.str_printing));
        // The canvas is drawn here, on the main thread, while no block can move.
        Bitmap cardBmp = renderCanvas();
        // The bitmap is captured now, so later block moves do not change the job.
        exec.execute(() -> runPrintJob(cardBmp));
    }

    // =====================================================
    //  인쇄 실행
    // =====================================================

    private void runPrintJob(Bitmap cardBmp) {
        // Records whether Connect succeeded, so the finally block disconnects only an open
        // connection.
        boolean connected = false;
        try {
            // renderCanvas returns null when the canvas has no size.
            if (cardBmp == null) {
                fail("Error", "Canvas is empty");
                return;
            }

            Bitmap scaledBmp = scaleToPrint(cardBmp);

            byte[] frontBmp, backBmp, holoBmp;
            boolean monoPrnYN;
            // When mIsMono is false, the canvas image goes in the front slot and monoPrnYN is
            // true. When it is true, two black images fill the front and back slots, the canvas
            // goes in the holo slot, and monoPrnYN is false.
            if (!mIsMono) {
                frontBmp = toJpeg(scaledBmp, 100);
                backBmp  = null;
                holoBmp  = null;
                monoPrnYN = true;
            } else {
                Bitmap blackBmp = blackBitmap(CARD_W, CARD_H);
                frontBmp  = toJpeg(blackBmp,  99);
                backBmp   = toJpeg(blackBmp, 100);
                holoBmp   = toJpeg(scaledBmp, 100);
                monoPrnYN = false;
            }
            // A separate all-black card-sized JPEG, passed twice as the two dummy arguments.
            byte[] dummy = toJpeg(blackBitmap(CARD_W, CARD_H), 100);

            // The ribbon id is checked only after encoding and before connecting, so no connection
            // is opened for this case.
            if (mRibbonID == 255) {
                fail("Ribbon Error", getString(R.string.str_ribbon_error_msg));
                return;
            }

            int ret = CommonIO.Connect();
            if (ret != 0) {
                fail(getString(R.string.str_connect_failed),
                     "Error = [" + String.format("%02d", ret) + "]");
                return;
            }
            // From here on, every return path goes through the finally block, which disconnects.
            connected = true;

            // 응답이 1초 넘게 걸리면 프린터가 절전 해제 중인 것으로 본다
            long t0 = System.currentTimeMillis();
            // The whole status call is timed, and its result buffer is discarded.
            Print_Process.sendPJSCmd(new byte[128]);
            // The job stops before any image is sent, and the finally block still disconnects.
            if (System.currentTimeMillis() - t0 > 1000) {
                fail(getString(R.string.str_printer_waking),
                     getString(R.string.str_printer_retry_later));
                return;
            }

            // Returns 0 on success; any other value leads to a status query and cancellation of
            // the job.
            ret = Print_Process.sendOnePrtCmd(
                    frontBmp, backBmp, holoBmp,
                    null, null, null,
                    dummy, dummy,
                    monoPrnYN,
                    false,
                    false,
                    mIsMono,
                    mRibbonID,
                    Print_Process.CardEjectOption.FRONT_EJECT,
                    OPT_SCRAMBLE,
                    OPT_SCRAMBLE,
                    OPT_SCRAMBLE,
                    OPT_QUALITY
            );

            if (ret != 0) {
                byte[] ps = new byte[128];
                // The failed job's number comes from the printer's status.
                Print_Process.sendPJSCmd(ps);
                PJSData pjs = parsePJS(ps);
                // Cancels the failed job with the in-printer eject option; the reported code is
                // read from PrinterErrorMessage.stCode and formatted with two digits, so 7 shows
                // as "07".
                Print_Process.sendCPJCmd(pjs.mPrinterJobNumber, Print_Process.CPJEjectOption.IN_PRINTER);
                fail("Printing NG[Data]", "Error = [" + String.format("%02d", PrinterErrorMessage.stCode) + "]");
                return;
            }

            // Waits before the first status poll; an interrupt here skips to the
            // InterruptedException handler.
            Thread.sleep(5000);
            byte[] pjsRaw = new byte[128];
            boolean woke = false;

            // Every branch either sleeps and polls again or reports a result and breaks;
            // interrupting the thread also ends the loop.
            while (!Thread.currentThread().isInterrupted()) {
                // Cleared each round so values from a previous poll cannot be mistaken for the
                // current status.
                Arrays.fill(pjsRaw, (byte) 0);
                Print_Process.sendPJSCmd(pjsRaw);
                PJSData pjs = parsePJS(pjsRaw);
                int status  = pjs.mPrinterStatus;
                int jobNo   = pjs.mPrinterJobNumber;
                int pCode1  = pjs.pCode[1] & 0xFF;

                Log.d(TAG, "PJS status=0x" + String.format("%02X", status & 0xFF)
                        + " job=" + jobNo
                        + " pCode1=0x" + String.format("%02X", pCode1));

                // Status 0 ends the job; pCode1 picks success, the waking message or an error.
                if (status == 0x00) {
                    if (pCode1 == 0x00 || pCode1 == 0x06) {
                        // woke becomes true only after a status 0x01 poll, so a finished state
                        // with job number 0 before any busy status is reported as the waking
                        // message.
                        if (!woke && jobNo == 0x00) {
                            fail(getString(R.string.str_printer_waking),
                                 getString(R.string.str_printer_retry_later));
                        } else {
                            success();
                        }
                    } else if (pCode1 == 0xB5) {
                        // Waits one more second before reporting success for this result code.
                        Thread.sleep(1000);
                        success();
                    } else {
                        fail("Printing NG", "Error = [" + String.format("%02d", PrinterErrorMessage.stCode) + "]");
                    }
                    break;

                } else if (status == 0x01) {
                    // While status is 0x01, result code 0x22 ends the job with a reset error; any
                    // other code keeps polling once per second.
                    if (pCode1 == 0x22) {
                        fail("Reset System", "Error = [" + String.format("%02d", PrinterErrorMessage.stCode) + "]");
                        break;
                    } else {
                        Thread.sleep(1000);
                        woke = true;
                    }

                } else if ((status & 0xFF) == 0xF0) {
                    // The status is masked to 8 bits before the comparison, so a byte value stored
                    // sign-extended still matches 0xF0; this state keeps polling with no limit.
                    Thread.sleep(1000);

                } else {
                    // Any status not handled above ends the job with the stored error code.
                    fail("Printing NG", "Error = [" + String.format("%02d", PrinterErrorMessage.stCode) + "]");
                    break;
                }
            }

        } catch (InterruptedException e) {
            // Sets the interrupt flag again after the caught exception cleared it.
            Thread.currentThread().interrupt();
            uiPost.post(() -> {
                dismissProgress();
                showErrorDialog(getString(R.string.str_printing_interrupted),
                        getString(R.string.str_check_usb_printer));
            });
        } catch (Exception e) {
            Log.e(TAG, "runPrintJob 예외", e);
            // Some exceptions carry no message, so the class name is shown instead.
            final String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            uiPost.post(() -> {
                dismissProgress();
                showErrorDialog(getString(R.string.str_printing_exception), msg);
            });
        } finally {
            // Runs after every path, including early returns and exceptions.
            if (connected)
                try { CommonIO.Disconnect(); } catch (Exception ignored) {}
            // Posted so the dialog closes even on paths that call neither success nor fail; a
            // second dismiss is harmless because mProgress is then null.
            uiPost.post(this::dismissProgress);
            // Cleared last, so a new print can start only after the connection is closed.
            busy.set(false);
        }
    }

    // =====================================================
    //  헬퍼
    // =====================================================

    private Bitmap renderCanvas() {
        // A canvas with no size cannot back a bitmap, and null makes runPrintJob report "Canvas is
        // empty".
        if (flCanvas.getWidth() <= 0 || flCanvas.getHeight() <= 0) return null;
        Bitmap bmp = Bitmap.createBitmap(flCanvas.getWidth(), flCanvas.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // Filled white first, so areas without a block print white instead of transparent.
        c.drawColor(Color.WHITE); // 배경 흰색
        flCanvas.draw(c);
        return bmp;
    }

    /**
     * 270도 회전 후 가로 모드(1013×643) 카드 규격으로 scale-fill 크롭
     */
    private Bitmap scaleToPrint(Bitmap src) {
        Matrix rotM = new Matrix();
        // Rotates the screen capture by 270°, swapping its width and height before the crop.
        rotM.postRotate(270);
        Bitmap portrait = Bitmap.createBitmap(
                src, 0, 0, src.getWidth(), src.getHeight(), rotM, true);

        int pw = portrait.getWidth(), ph = portrait.getHeight();
        // Compares aspect ratios to crop the centre to the card's shape without stretching it.
        float srcRatio = (float) pw / ph, dstRatio = (float) CARD_W / CARD_H;
        Rect r;
        if (srcRatio > dstRatio) {
            // Too wide: full height is kept and the width is trimmed. A 1000×600 image gives cw =
            // (int)(600×1013/643) = 945 and a source rectangle from 27 to 972.
            int cw = Math.max(1, (int)(ph * dstRatio));
            r = new Rect((pw - cw) / 2, 0, (pw + cw) / 2, ph);
        } else {
            // Too tall: full width is kept and the height is trimmed; Math.max keeps the crop at
            // least one pixel.
            int ch = Math.max(1, (int)(pw / dstRatio));
            r = new Rect(0, (ph - ch) / 2, pw, (ph + ch) / 2);
        }
        // The cropped area is scaled with filtering onto an exact 1013×643 bitmap.
        Bitmap result = Bitmap.createBitmap(CARD_W, CARD_H, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(portrait, r, new Rect(0, 0, CARD_W, CARD_H),
                new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * Builds a PJSData from the first two bytes of the raw reply and the last CommonIO result
     * code.
     */
    private PJSData parsePJS(byte[] pjsBuffer) {
        byte[] pCode = new byte[2];
        pCode[0] = 0x00;
        // The result code is cut to a byte here, which is why callers mask pCode[1] with 0xFF
        // before comparing.
        pCode[1] = (byte) CommonIO.getResultCode();
        return new PJSData(pCode, pjsBuffer[0], pjsBuffer[1]);
    }

    private byte[] toJpeg(Bitmap bmp, int quality) {
        // Passes null through; runPrintJob never calls it with null.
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

    private int ribbonConverter(int hex) {
        return BaseNavActivity.ribbonConverter(hex);
    }

    // =====================================================
    //  결과 처리
    // =====================================================

    private void success() {
        // Closes the progress dialog before showing the result, on the main thread.
        uiPost.post(() -> {
            dismissProgress();
            showInfoDialog(getString(R.string.str_printing_ok),
                    getString(R.string.str_printing_complete_eject));
        });
    }

    /**
     * Callable from the worker thread; the dialog work is posted to the main thread, and the
     * caller still has to return or break.
     */
    private void fail(String title, String detail) {
        Log.e(TAG, "FAIL [" + title + "] " + detail);
        uiPost.post(() -> {
            dismissProgress();
            showErrorDialog(title, detail);
        });
    }

    // 진행 및 결과 다이얼로그 헬퍼
    private void showProgress(String msg) {
        // Posted so it works from any thread; any earlier dialog is dismissed first, so only one
        // progress dialog exists at a time.
        uiPost.post(() -> {
            dismissProgress();
            ProgressBar pb = new ProgressBar(this);
            pb.setIndeterminate(true);
            TextView tv = new TextView(this);
            tv.setText(msg);
            tv.setPadding(32, 0, 0, 0);
            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setGravity(Gravity.CENTER_VERTICAL);
            ll.setPadding(48, 40, 48, 40);
            ll.setBackgroundColor(Color.WHITE);
            ll.addView(pb);
            ll.addView(tv);
            mProgress = new AlertDialog.Builder(this)
                    .setView(ll)
                    .setCancelable(false)
                    .create();
            // The window background is made transparent, so only the white layout shows.
            if (mProgress.getWindow() != null)
                mProgress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mProgress.show();
        });
    }

    private void dismissProgress() {
        // Reposts itself when called off the main thread, so dialog methods and the mProgress
        // field are only used on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            uiPost.post(this::dismissProgress);
            return;
        }
        // Exceptions from dismissing, for example after the window is gone, are ignored, and the
        // reference is always cleared.
        try { if (mProgress != null && mProgress.isShowing()) mProgress.dismiss(); }
        catch (Exception ignored) {}
        mProgress = null;
    }

    /**
     * Not cancelable, so the user has to press OK.
     */
    private void showErrorDialog(String title, String msg) {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton("OK", (d, w) -> d.dismiss())
                    .show();
        } catch (Exception e) {
            // If the dialog cannot be shown, the same text is shown as a long toast.
            Toast.makeText(this, title + ": " + msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same as showErrorDialog, except that this dialog can be cancelled with back or an outside
     * tap.
     */
    private void showInfoDialog(String title, String msg) {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(msg)
                    .setCancelable(true)
                    .setPositiveButton("OK", (d, w) -> d.dismiss())
                    .show();
        } catch (Exception e) {
            // Falls back to a toast like the error dialog does.
            Toast.makeText(this, title + ": " + msg, Toast.LENGTH_LONG).show();
        }
    }
}
