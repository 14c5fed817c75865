/*
 * Base for the navigation screens: it wires the bottom tab bar and the logo, marks the active tab,
 * and fills a printer header with serial number, model and ribbon data. Printer data lives in
 * static fields shared by every subclass. setupNav, which subclasses call after setContentView,
 * shows cached values at once when they are complete. Otherwise it runs four printer queries on a
 * worker thread behind a non-cancelable dialog, stores the results and posts the UI update to the
 * main thread. A USB attach or detach event, received only between onStart and onStop, clears that
 * cache and returns to StartActivity; the Home tab also clears it before opening MainActivity.
 */
package com.calridor.printmanager;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import brivara.pointmanlib.PrinterIO.CommonIO;
import brivara.pointmanlib.PrinterIO.Config_Process;
import brivara.pointmanlib.PrinterIO.Other_Process;
import brivara.pointmanlib.PrinterIO.Print_Process;

/**
 * 하단 Navigation Bar를 포함하는 Activity 공통 베이스 클래스.
 * 레이아웃에는 하위 탭 ID들이 포함되어 있어야 함.
 */
public abstract class BaseNavActivity extends AppCompatActivity {

    /** 공통 Ribbon 정보 캐시 (첫 진입 시 로드, 탭 전환 시 재사용) */
    protected static String cachedRibbonType  = "";  // "" = 미초기화, "00" = No Ribbon, "35" = K 등
    /**
     * Numeric ribbon ID produced by ribbonConverter from the two-character type code, for example
     * "35" → 53 → 4. It is 0 when there is no parsable code and 0xFF for a code the converter does
     * not list.
     */
    protected static int    cachedRibbonID    = 0;
    /**
     * True only when the CRS response starts with "34"; it is reset to false on any short or
     * unparsable response.
     */
    protected static boolean cachedIsMono     = false;
    protected static int    cachedRibbonQty   = 0;   // 잔량 (hex → 10진수 원시값)

    /**
     * The context returned by LocaleHelper.applyLocale becomes the base, so resource and string
     * lookups in this screen go through it.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 화면 꺼짐 방지하는 코드
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // 프린터 분리/연결 시 StartActivity 로 전환
        IntentFilter usbFilter = new IntentFilter();
        // Both detach and attach are listened for, because either change means the cached printer
        // data may describe a different device.
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        registerReceiver(usbDetachReceiver, usbFilter);
    }

    /**
     * Pairs with the registration in onStart, so the receiver is only active while the screen is
     * started and a stopped screen does not react to USB events.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(usbDetachReceiver);
    }

    /** 서브클래스의 onCreate()에서 setContentView() 이후에 호출 */
    protected void setupNav() {
        // findViewById must find every tab ID here, or setOnClickListener throws on null; this is
        // why setupNav must run after setContentView. Each tab finishes the current screen after
        // starting the next, and tapping the tab of the current screen does nothing.
        findViewById(R.id.tab_home).setOnClickListener(v -> {
            if (!(this instanceof MainActivity)) {
                clearPrinterInfoCache();
                startActivity(new Intent(this, MainActivity.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
            }
        });

        findViewById(R.id.tab_test_print).setOnClickListener(v -> {
            if (!(this instanceof TestPrintActivity)) {
                startActivity(new Intent(this, TestPrintActivity.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
            }
        });

        findViewById(R.id.tab_ms_ic_rf).setOnClickListener(v -> {
            if (!(this instanceof MsIcRfActivity)) {
                startActivity(new Intent(this, MsIcRfActivity.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
            }
        });

        findViewById(R.id.tab_function).setOnClickListener(v -> {
            if (!(this instanceof FunctionActivity)) {
                startActivity(new Intent(this, FunctionActivity.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
            }
        });

        findViewById(R.id.tab_fw_update).setOnClickListener(v -> {
            if (!(this instanceof FirmwareActivity)) {
                startActivity(new Intent(this, FirmwareActivity.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
            }
        });

        findViewById(R.id.iv_logo_calridor).setOnClickListener(v -> {
            // A one-thread executor is made per tap; shutdown() right after execute() still lets
            // the queued task run, then the thread ends.
            ExecutorService ex = Executors.newSingleThreadExecutor();
            ex.execute(() -> {
                long t0 = System.currentTimeMillis();
                byte[] pjs = new byte[128];
                // The 128-byte buffer is filled by sendPJSCmd. Only bytes 0 to 2 are shown,
                // together with the round-trip time.
                Print_Process.sendPJSCmd(pjs);
                long elapsed = System.currentTimeMillis() - t0;
                // Masking with 0xFF turns the signed byte into 0–255, so a byte of -1 prints as FF
                // rather than a negative value.
                int status = pjs[0] & 0xFF;
                int job    = pjs[1] & 0xFF;
                int pCode1 = pjs[2] & 0xFF;
                String msg = "PJS elapsed: " + elapsed + "ms\n"
                        + "status=0x" + String.format("%02X", status)
                        + "  job=" + job
                        + "  pCode1=0x" + String.format("%02X", pCode1);
                // The toast is posted to the main looper because this code runs on the executor
                // thread.
                new Handler(Looper.getMainLooper()).post(
                        () -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
            });
            ex.shutdown();
        });

        // Order matters: the click listeners above make the tabs clickable, and
        // applyButtonAnimations only attaches its touch effect to clickable FrameLayouts.
        updateActiveTab();
        applyButtonAnimations(findViewById(android.R.id.content));
        // Starts the header load last, after the views it writes to are wired.
        loadAllPrinterInfoAsync();
    }

    /**
     * The dialog is kept in loadingDialog so it can be closed here if the screen goes away before
     * the worker finishes.
     */
    @Override
    protected void onDestroy () {
        super.onDestroy();
        // A USB event may finish the screen while the printer header is still loading.
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
    }

    /** The printer header's loading dialog, while this screen shows it. */
    private AlertDialog loadingDialog;

    // ── 프린터 정보 로드 (GPS 시리얼 / LUR 모델명 / CRS 리본정보 / GVT CalridorModel) ──
    // 캐시가 있으면 즉시 표시, 없으면 다이얼로그와 함께 백그라운드에서 한번에 로드.
    private void loadAllPrinterInfoAsync() {
        // The cache counts as complete only with a serial or device name, a non-empty ribbon type
        // and a non-null model from getGVT. If getGVT fails, the model stays null and each later
        // screen loads again with the dialog.
        if ((cachedSerial != null || cachedDeviceName != null) && !cachedRibbonType.isEmpty() && cachedCalridorModel != null) {
            applyPrinterInfo(cachedSerial, cachedCalridorModel != null ? cachedCalridorModel : cachedDeviceName);
            applyRibbonInfo(cachedRibbonType, cachedRibbonQty);
            return;
        }

        // 로딩 다이얼로그 표시
        ProgressBar progressBar = new ProgressBar(this);
        // The dialog content is built in code: a spinner and a message side by side on a white
        // panel.
        progressBar.setIndeterminate(true);
        TextView tvMsg = new TextView(this);
        tvMsg.setText(R.string.str_loading_printer_info);
        tvMsg.setPadding(32, 0, 0, 0);
        tvMsg.setTextColor(Color.BLACK);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(android.view.Gravity.CENTER_VERTICAL);
        layout.setPadding(48, 40, 48, 40);
        layout.setBackgroundColor(Color.WHITE);
        layout.addView(progressBar);
        layout.addView(tvMsg);
        // Not cancelable, so the user cannot dismiss it while the printer queries run.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(layout)
                .setCancelable(false)
                .create();
        // The window background is made transparent so only the white layout panel shows.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
        loadingDialog = dialog;

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // The four queries run one after another on this worker. Each opens its own connection and
        // closes it in a finally block, so a failing step only leaves its own value null and the
        // next step still runs.
        executor.execute(() -> {
            String serial     = null;
            String deviceName = null;
            String ribbonRaw  = null;

            // 1) GPS → 시리얼 번호
            try {
                CommonIO.Connect();
                Config_Process.ReturnValue retGPS = new Config_Process.ReturnValue();
                int rc = Config_Process.getGPS(retGPS);
                // The serial is built only from a successful reply of at least 8 characters, for
                // example "12345678AB" → "NU12345678".
                if (rc == 0 && retGPS.strVal != null && retGPS.strVal.length() >= 8) {
                    serial = "NU" + retGPS.strVal.substring(0, 8);
                }
                Log.d("BaseNavActivity", "getGPS rc=" + rc + " serial=" + serial);
            } catch (Exception e) {
                Log.w("BaseNavActivity", "getGPS 예외: " + e.getMessage());
            } finally {
                // Disconnect failures are swallowed so they cannot skip the following queries.
                try { CommonIO.Disconnect(); } catch (Exception ignored) {}
            }


            // 2) LUR → 모델명
            try {
                // A 150 ms pause separates this connection from the previous disconnect; the same
                // pause precedes each later step.
                Thread.sleep(150);
                CommonIO.Connect();
                Config_Process.ReturnValue retLUR = new Config_Process.ReturnValue();
                int rc = Other_Process.LUR(retLUR);
                if (rc == 0 && retLUR.strVal != null && !retLUR.strVal.isEmpty()) {
                    // The LUR reply is a hex string; extractAndConvert turns the part from "4E" on
                    // into text such as "N208", or null.
                    deviceName = extractAndConvert(retLUR.strVal);
                }
                Log.d("BaseNavActivity", "LUR rc=" + rc + " deviceName=" + deviceName);
            } catch (Exception e) {
                Log.w("BaseNavActivity", "LUR 예외: " + e.getMessage());
            } finally {
                try { CommonIO.Disconnect(); } catch (Exception ignored) {}
            }

            // 3) CRS → 리본 정보
            try {
                Thread.sleep(150);
                CommonIO.Connect();
                Config_Process.ReturnValue retCRS = new Config_Process.ReturnValue();
                int rc = Config_Process.getCRS(retCRS);
                // The raw string is kept whatever the return code; parseRibbonInfo later checks
                // its length and format.
                ribbonRaw = retCRS.strVal; // CRS 응답 strVal
                Log.d("BaseNavActivity", "getCRS rc=" + rc + " strVal=" + ribbonRaw);
            } catch (Exception e) {
                Log.w("BaseNavActivity", "getCRS 예외: " + e.getMessage());
            } finally {
                try { CommonIO.Disconnect(); } catch (Exception ignored) {}
            }

            // 4) GVT → 모델명
            String calridorModel = null;
            try {
                // Model from getGVT, which the header prefers over the LUR name when it is not
                // null.
                Thread.sleep(150);
                CommonIO.Connect();
                Config_Process.ReturnValue retGVT = new Config_Process.ReturnValue();
                int rc = Config_Process.getGVT(retGVT);
                Log.d("BaseNavActivity", "getGVT rc=" + rc + " strVal=" + retGVT.strVal);
                if (rc == 0 && retGVT.strVal != null && retGVT.strVal.length() >= 16) {
                    // Characters 14–15 of the reply are read, so at least 16 characters are
                    // required above.
                    String hexByte = retGVT.strVal.substring(14, 16).toUpperCase();
                    // Only the first character picks a known model: "2A" → "N20", while an
                    // unlisted one keeps both characters, such as "4B" → "N4B".
                    switch (hexByte.charAt(0)) {
                        case '1': calridorModel = "N10"; break;
                        case '2': calridorModel = "N20"; break;
                        case '3': calridorModel = "N30"; break;
                        case '5': calridorModel = "N50"; break;
                        default:  calridorModel = "N" + hexByte; break;
                    }
                    Log.d("BaseNavActivity", "getGVT hexByte=" + hexByte + " calridorModel=" + calridorModel);
                }
            } catch (Exception e) {
                Log.w("BaseNavActivity", "getGVT 예외: " + e.getMessage());
            } finally {
                try { CommonIO.Disconnect(); } catch (Exception ignored) {}
            }

            // 캐시에 저장 (null 포함)
            final String fSerial = serial;
            final String fDeviceName = deviceName;
            final String fCalridorModel = calridorModel;
            final String fRibbonRaw = ribbonRaw;
            // Serial and model caches are written on the worker, null included; the ribbon cache
            // is filled later on the main thread by parseRibbonInfo.
            cachedSerial = fSerial;
            cachedDeviceName = fDeviceName;
            cachedCalridorModel = fCalridorModel;

            // All UI work is posted back to the main thread.
            mainHandler.post(() -> {
                // Wrapped in try because the screen may already be gone when this runs.
                try { if (dialog.isShowing()) dialog.dismiss(); } catch (Exception ignored) {}

                // A null getGVT model falls back to the LUR device name.
                applyPrinterInfo(fSerial, fCalridorModel != null ? fCalridorModel : fDeviceName);

                // Parses into the static ribbon fields, which applyRibbonInfo then reads.
                parseRibbonInfo(fRibbonRaw);
                Log.d("BaseNavActivity", "[Ribbon loaded] type=" + cachedRibbonType
                        + " name=" + ribbonTypeName(cachedRibbonType)
                        + " id=0x" + String.format("%02X", cachedRibbonID)
                        + " isMono=" + cachedIsMono
                        + " qty=" + cachedRibbonQty
                        + " raw=" + fRibbonRaw);
                applyRibbonInfo(cachedRibbonType, cachedRibbonQty);
            });
        });
        // The submitted load still runs; shutdown only stops new tasks and lets the thread end
        // afterwards.
        executor.shutdown();
    }

    /** 시리얼 번호와 모델명을 nav UI에 반영 */
    private void applyPrinterInfo(String serial, String deviceName) {
        // 시리얼 번호
        TextView tvSn = findViewById(R.id.tv_sn_nav);
        // Each view is looked up and null-checked, so layouts without a header field simply skip
        // it.
        if (tvSn != null) {
            // An empty or null serial shows the dash placeholder string.
            tvSn.setText(TextUtils.isEmpty(serial) ? getString(R.string.str_placeholder_dash) : serial);
        }

        // 모델명
        TextView tvModel = findViewById(R.id.tv_model_name);
        if (tvModel != null) {
            tvModel.setText(TextUtils.isEmpty(deviceName) ? getString(R.string.str_default_printer_name) : deviceName);
        }

        // 프린터 이미지 (모델명에 따라 애니메이션 교체)
        LottieAnimationView lavPrinter = findViewById(R.id.lav_printer);
        // The animation is only changed when there is a model or device name to choose from.
        if (lavPrinter != null && !TextUtils.isEmpty(deviceName)) {
            // Default animation, kept when the name is not hex or falls outside the range below.
            String movFile = "n20img.lottie";
            try {
                // "N33" → "33" → 16진수로 해석 → 51
                String hexPart = deviceName.toUpperCase().replace("N", "");
                // All "N" letters are removed, and the rest is read as hex: "N52" → "52" → 82,
                // inside 0x50–0x59, so the other file is used. "N33" → 51 and "N208" → 520 keep
                // the default.
                int value = Integer.parseInt(hexPart, 16);
                if (value >= 0x50 && value <= 0x59) { // 0x50~0x59
                    movFile = "nuviamov.lottie";
                }
            } catch (Exception ignored) {}
            // Set and played on each call, so the animation restarts whenever the header is
            // refreshed.
            lavPrinter.setAnimation(movFile);
            lavPrinter.playAnimation();
        }
    }

    /** CRS 응답 strVal 에서 mono 여부/ribbonID/qty 파싱 */
    private void parseRibbonInfo(String strVal) {
        // Writes straight into the shared static ribbon fields, so every nav screen sees the
        // result.
        try {
            // Fewer than 4 characters, or null, means no ribbon type; the fields go back to their
            // empty values.
            if (strVal != null && strVal.length() >= 4) {
                // Characters 0–1 decide mono; characters 2–3 are the type code.
                cachedIsMono = "34".equals(strVal.substring(0, 2));
                // The type is read as hex: "35" → 53, which ribbonConverter turns into 4.
                int typeInt = Integer.parseInt(strVal.substring(2, 4), 16);
                cachedRibbonID = ribbonConverter(typeInt);
                // The raw two-character hex is kept, since ribbonTypeName and isMinusQtyRibbonType
                // match on it.
                cachedRibbonType = strVal.substring(2, 4); // raw hex 저장
            } else {
                cachedIsMono = false;
                cachedRibbonID = 0;
                cachedRibbonType = "";
            }
            // The quantity needs characters 6–9, so a reply of 4 to 9 characters keeps its type
            // but gets quantity 0.
            if (strVal != null && strVal.length() >= 10) {
                // Four hex digits give 0 to 65535: "0190" → 400.
                cachedRibbonQty = Integer.parseInt(strVal.substring(6, 10), 16);
                Log.d("BaseNavActivity", "ribbon qty raw=" + strVal.substring(6, 10) + " → " + cachedRibbonQty);
            } else {
                cachedRibbonQty = 0;
            }
        } catch (Exception e) {
            // Any parse failure, including a bad quantity after the type was set, resets all four
            // fields together so they never mix old and new values.
            Log.e("BaseNavActivity", "parseRibbonInfo 예외: " + e.getMessage());
            cachedIsMono = false;
            cachedRibbonID = 0;
            cachedRibbonType = "";
            cachedRibbonQty = 0;
        }
    }

    /**
     * hex 문자열에서 "4E"('N') 위치부터 4byte(8자)를 ASCII로 변환.
     * 예: "4E323038..." → "N208"
     */
    private static String extractAndConvert(String hex) {
        // Returns null, rather than throwing, for empty input, no "4E", too few characters after
        // it, or non-hex pairs.
        if (hex == null || hex.isEmpty()) return null;
        // Only the first "4E" in the string is used.
        int idx = hex.indexOf("4E");
        // Needs 8 characters from the match, that is 4 hex pairs and so 4 output characters.
        if (idx == -1 || idx + 8 > hex.length()) return null;
        String slice = hex.substring(idx, idx + 8);
        StringBuilder sb = new StringBuilder();
        try {
            // Each pair of hex digits becomes one char, for example "32" → 50 → '2'.
            for (int i = 0; i < slice.length(); i += 2) {
                sb.append((char) Integer.parseInt(slice.substring(i, i + 2), 16));
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return sb.toString();
    }

    // ── 활성 탭 색상 / 아이콘 처리 ──────────────────────────────────────────
    private void updateActiveTab() {
        // The four arrays are parallel: index i of each belongs to the same tab, so they must keep
        // the same length and order.
        int[] tabIds       = { R.id.tab_home, R.id.tab_test_print, R.id.tab_ms_ic_rf, R.id.tab_function, R.id.tab_fw_update };
        int[] indicatorIds = { R.id.ind_home, R.id.ind_test_print, R.id.ind_ms_ic_rf, R.id.ind_function, R.id.ind_fw_update };
        // 비활성 아이콘
        int[] iconsOff = { R.drawable.ic_tab_home, R.drawable.ic_tab_testprint, R.drawable.ic_tab_msicrf, R.drawable.ic_tab_maintenance, R.drawable.ic_tab_fwupdate };
        // 활성 아이콘
        int[] iconsOn  = { R.drawable.icon_home, R.drawable.icon_testprint, R.drawable.icon_msicrf, R.drawable.icon_maintenance, R.drawable.icon_fwupdate };

        // Sub-screens highlight their parent tab, for example MsCardActivity lights the MS/IC/RF
        // tab; any subclass not listed falls back to Home.
        int activeTabId;
        if      (this instanceof TestPrintActivity)                                                      activeTabId = R.id.tab_test_print;
        else if (this instanceof MsIcRfActivity
                || this instanceof MsCardActivity  || this instanceof IcCardActivity
                || this instanceof RfCardActivity  || this instanceof UltraCActivity)                   activeTabId = R.id.tab_ms_ic_rf;
        else if (this instanceof FunctionActivity
                || this instanceof IntensityYmckoActivity
                || this instanceof TphSettingActivity
                || this instanceof RibbonSensorActivity)                                                activeTabId = R.id.tab_function;
        else if (this instanceof FirmwareActivity)                                                        activeTabId = R.id.tab_fw_update;
        else                                                                                              activeTabId = R.id.tab_home;

        int activeTextColor   = ContextCompat.getColor(this, R.color.nav_active);
        int inactiveTextColor = ContextCompat.getColor(this, R.color.nav_inactive);

        // Each tab is visited, so switching screens also turns the previous tab off.
        for (int i = 0; i < tabIds.length; i++) {
            View       tab       = findViewById(tabIds[i]);
            View       indicator = findViewById(indicatorIds[i]);
            boolean    isActive  = (tabIds[i] == activeTabId);

            // INVISIBLE rather than GONE keeps the indicator's space, so the tab layout does not
            // shift.
            if (indicator != null) {
                indicator.setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);
            }

            // Only tabs that are ViewGroups get text and icon changes; a plain view tab only has
            // its indicator set.
            if (tab instanceof ViewGroup) {
                applyTextColor(tab, isActive ? activeTextColor : inactiveTextColor);

                // 첫 번째 ImageView 찾아서 아이콘 교체
                ViewGroup vg = (ViewGroup) tab;
                // The icon is the first ImageView found depth-first inside the tab.
                ImageView iv = findFirstImageView(vg);
                if (iv != null) {
                    iv.setImageResource(isActive ? iconsOn[i] : iconsOff[i]);
                }
            }
        }
    }

    /** 재귀적으로 첫 번째 ImageView 탐색 */
    private ImageView findFirstImageView(ViewGroup parent) {
        // Children are checked in order, and a nested group is searched fully before its next
        // sibling; null means the tree holds no ImageView.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ImageView) return (ImageView) child;
            if (child instanceof ViewGroup) {
                ImageView found = findFirstImageView((ViewGroup) child);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** 텍스트 색상을 재귀적으로 적용 (이미지뷰는 건너뜀) */
    private void applyTextColor(View v, int color) {
        // TextView subclasses such as Button are colored too; an ImageView is neither branch and
        // is left alone.
        if (v instanceof TextView) {
            ((TextView) v).setTextColor(color);
        } else if (v instanceof ViewGroup) {
            // Recursion reaches text at any depth inside the tab.
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                applyTextColor(vg.getChildAt(i), color);
            }
        }
    }

    // ── 모든 AlertDialog 공통: 흰 배경 + 검정 텍스트 ──────────────────────
    protected static void showWhiteDialog(AlertDialog.Builder builder) {
        // Callers pass a configured builder; this method creates and shows the dialog itself.
        AlertDialog d = builder.create();
        if (d.getWindow() != null)
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Colors are set after show(), when the dialog's message and title views exist.
        d.show();
        // findViewById can return null, for example for a dialog without a message, so each view
        // is checked.
        TextView msg = d.findViewById(android.R.id.message);
        if (msg != null) msg.setTextColor(Color.BLACK);
        // 타이틀 텍스트 검정으로
        int titleId = d.getContext().getResources()
                .getIdentifier("alertTitle", "id", "android");
        // The title ID is looked up by name in the platform package, because it is not exposed as
        // a public constant.
        TextView title = d.findViewById(titleId);
        if (title != null) title.setTextColor(Color.BLACK);
    }

    // ── 버튼 클릭 애니메이션 공통 적용 ──────────────────────────────────────
    private void applyButtonAnimations(View root) {
        // Every clickable FrameLayout in the tree gets the press effect; other clickable views do
        // not.
        if (root instanceof FrameLayout && root.isClickable()) {
            // A touch listener set here takes the place of any touch listener the view already
            // had.
            root.setOnTouchListener((v, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Press shrinks the view to 92% over 80 ms.
                        v.animate().scaleX(0.92f).scaleY(0.92f)
                                .setDuration(80)
                                .setInterpolator(new DecelerateInterpolator())
                                .start();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Release or cancel returns it to full size over 180 ms with an overshoot,
                        // so it briefly grows past 100% before settling.
                        v.animate().scaleX(1f).scaleY(1f)
                                .setDuration(180)
                                .setInterpolator(new OvershootInterpolator(2f))
                                .start();
                        break;
                }
                // Returning false leaves the event unconsumed, so the normal click handling still
                // runs.
                return false; // 원래 onClick도 정상 호출
            });
        }
        // The walk covers the whole tree from the content root, including the children of animated
        // FrameLayouts.
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                applyButtonAnimations(vg.getChildAt(i));
            }
        }
    }

    // ── 프린터 정보 캐시 ────────────────────────────────────────────
    private static String cachedSerial     = null;
    /**
     * Null here and in the fields beside it means not loaded or not received;
     * clearPrinterInfoCache sets them back to null.
     */
    private static String cachedDeviceName = null;
    private static String cachedCalridorModel = null;

    /** 다른 Activity에서 리본 정보를 직접 갱신할 때 호출 */
    protected void refreshRibbonInfo(String strVal) {
        // Same parsing as the initial load, so the new values land in the shared cache as well as
        // in this screen's header.
        parseRibbonInfo(strVal);
        applyRibbonInfo(cachedRibbonType, cachedRibbonQty);
    }

    /** 표시 시 리본 잔량에서 200을 빼야 하는 타입인지 판별 */
    private static boolean isMinusQtyRibbonType(String type) {
        // Null and empty count as no reduction.
        if (TextUtils.isEmpty(type)) return false;
        // Matching ignores case: "3b" and "3B" are the same type.
        switch (type.toUpperCase()) {
            case "3B": case "3C": case "3E": case "3F": case "36": case "35":
                return true;
            default:
                return false;
        }
    }

    /** Ribbon 타입 코드 → 이름 */
    private static String ribbonTypeName(String type) {
        // Empty, "00" and "FF" all show "No Ribbon".
        if (TextUtils.isEmpty(type)) return "No Ribbon";
        switch (type.toUpperCase()) {
            case "00": return "No Ribbon";
            case "31": return "YMCKO";
            case "32": return "YMCKOK";
            case "33": return "YMC(Half)KO";
            case "34": return "KO";
            case "35": return "K";
            case "36": return "GOLD";
            case "38": return "WB";
            case "39": return "UcYMCK";
            case "3A": return "SOKO";
            case "3B": return "WHITE";
            case "3C": return "SILVER";
            case "3D": return "BLACK FLEX";
            case "3E": return "RED";
            case "3F": return "BLUE";
            case "40": return "MONO SCRATCH";
            case "41": return "YMCPKO";
            case "42": return "Half-YMCKOKO";
            case "43": return "YMCWKO";
            case "FF": return "No Ribbon";
            // An unlisted code is shown as its raw hex text, for example "37" shows "37".
            default:   return type;
        }
    }

    /** 전체 캐시 초기화 */
    static void clearPrinterInfoCache() {
        // These are the same values the fields start with, so the next header load misses the
        // cache and queries the printer again with the dialog.
        cachedSerial     = null;
        cachedDeviceName = null;
        cachedCalridorModel = null;
        cachedRibbonType = "";
        cachedRibbonID   = 0;
        cachedIsMono     = false;
        cachedRibbonQty  = 0;
    }

    // ── Ribbon 정보 UI 반영 ──────────────────────────────────────────────────

    private void applyRibbonInfo(String type, int qty) {
        // The type label comes from ribbonTypeName and the quantity from the raw count adjusted
        // below.
        TextView tvType = findViewById(R.id.tv_ribbon_type);
        if (tvType != null) {
            tvType.setText(ribbonTypeName(type));
            // A TextView set to marquee ellipsize only scrolls while selected, so a long type name
            // can run across the label.
            tvType.setSelected(true);
        }

        // Example: type "35" with raw 400 shows 200, and with raw 150 shows 0; type "31" with raw
        // 150 shows 150.
        TextView tvQty = findViewById(R.id.tv_ribbon_qty);
        if (tvQty != null) {
            // These types show 200 less than the raw quantity, and 0 below that.
            tvQty.setText(String.valueOf(isMinusQtyRibbonType(type) ? Math.max(0, qty - 200) : qty));
        }
    }

    /**
     * Input is the type code read as hex, so cases 49 to 63 are "31" to "3F". The codes 55, 57 and
     * 61, like any other value, return 0xFF.
     */
    protected static int ribbonConverter(int rib){
        switch(rib){
            case 49:
                return 0;
            case 50:
                return 2;
            case 51:
                return 128;
            case 52:
                return 1;
            case 53:
                return 4;
            case 54:
                return 6;
            case 56:
                return 130;
            case 58:
                return 129;
            case 59:
                return 11;
            case 60:
                return 12;
            case 62:
                return 14;
            case 63:
                return 15;
            default:
                return 0xFF;

        }
    }

    // 프린터 분리/연결 시 StartActivity 로 전환
    private final BroadcastReceiver usbDetachReceiver = new BroadcastReceiver() {
        // Runs on the main thread, so it can start activities and finish this one directly.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action, if one ever arrives, is ignored.
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // 연결 해제 (실패는 무시)
                try {
                    // The connection is closed first so no open session outlives the removed
                    // device.
                    CommonIO.Disconnect();
                } catch (Exception ignored) {}
                // 분리 시 캐시 초기화
                clearPrinterInfoCache();

                // Both branches open StartActivity and finish this screen; they differ only in the
                // Disconnect call and the extra they set.
                Intent goStart = new Intent(context, StartActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing StartActivity in the task and
                // removes the screens above it instead of stacking a new one.
                goStart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // StartActivity can read this boolean extra to tell a detach from an attach.
                goStart.putExtra("printer_detached", true);
                startActivity(goStart);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                // finish() also closes this screen in case it is not cleared by the flags.
                finish();

            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // 재연결 시에도 캐시 초기화
                clearPrinterInfoCache();

                // A newly attached device may be another printer, so the cache was cleared and the
                // flow restarts from StartActivity.
                Intent goStart = new Intent(context, StartActivity.class);
                goStart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Marks the return as a reattach, in contrast to the detach extra above.
                goStart.putExtra("printer_reattached", true);
                startActivity(goStart);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
            }
        }
    };
}
