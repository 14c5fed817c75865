/*
 * Entry screen that applies the chosen app language and opens the printer connection over USB or
 * TCP/IP before moving to MainActivity. On the USB path, the start button finds the printer by
 * vendor and product ID and asks for permission if needed; a granted result caught by usbReceiver
 * leads to navigateToMain. On the TCP/IP path, a dialog built in code runs a Discoverer whose
 * handler fills a list of found addresses, and tapping one calls navigateToMainTcpIp. Both paths
 * configure CommonIO on a one-off background thread, clear BaseNavActivity's cached printer info,
 * and start MainActivity from the main thread.
 */
package com.calridor.printmanager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calridor.printmanager.utils.Discoverer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import brivara.pointmanlib.PrinterIO.CommonIO;
import brivara.pointmanlib.TcpipInterface.NetworkSendRecvProcess;

public class StartActivity extends AppCompatActivity {

    private static final String TAG = "StartActivity";

    /**
     * Parallel to LANG_LABELS: spinner position i shows LANG_LABELS[i] and selects LANG_CODES[i],
     * so both arrays must keep the same order and length.
     */
    private static final String[] LANG_CODES  = {"ko", "en", "es", "fr", "ru"};
    private static final String[] LANG_LABELS = {"한국어", "English", "Español", "Français", "Русский"};

    private UsbManager usbManager;
    private String selectedLang;
    /**
     * Keeps onStart from registering usbReceiver twice and onStop from unregistering it when it
     * was never registered.
     */
    private boolean isReceiverRegistered = false;

    // TCP/IP 다이얼로그 상태
    private ArrayList<String> mIpList;
    /**
     * mIpList and mIpAdapter are replaced each time the dialog opens. The search handler, the
     * rescan button and the list click all read these fields.
     */
    private ArrayAdapter<String> mIpAdapter;
    private AlertDialog mTcpDialog;

    /**
     * Only EXTRA_PRINTER_REATTACHED is read here, in onCreate and onNewIntent.
     */
    public static final String EXTRA_PRINTER_DETACHED = "printer_detached";
    public static final String EXTRA_PRINTER_REATTACHED = "printer_reattached";

    // USB 권한 요청 결과 브로드캐스트 액션
    private String getUsbPermissionAction() {
        // Built from the package name. The same string goes into the PendingIntent and into the
        // IntentFilter, and the two must match for the permission result to reach usbReceiver.
        return getPackageName() + "_GRANT_USB";
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                Log.d(TAG, "USB Device Attached");
                Toast.makeText(context, R.string.str_printer_connected, Toast.LENGTH_SHORT).show();

            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                Log.d(TAG, "USB Device Detached");
                Toast.makeText(context, R.string.str_printer_disconnected, Toast.LENGTH_SHORT).show();
                // Drops any open CommonIO connection when a device goes away. A failure here is
                // ignored.
                try { CommonIO.Disconnect(); } catch (Exception ignored) {}

            } else if (getUsbPermissionAction().equals(action)) {
                UsbDevice device;
                // API 33 added the typed getParcelableExtra, and older versions use the deprecated
                // untyped one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
                } else {
                    @SuppressWarnings("deprecation")
                    UsbDevice d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    device = d;
                }
                // A missing extra counts as denied.
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

                // With no device, the result is logged and dropped, with no toast and no
                // navigation.
                if (device == null) {
                    Log.w(TAG, "USB permission result: device is null");
                    return;
                }
                if (granted) {
                    Log.d(TAG, "USB permission granted");
                    navigateToMain();
                } else {
                    Log.w(TAG, "USB permission denied");
                    Toast.makeText(context, R.string.str_usb_permission_denied, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * The base context is wrapped before any resources load, so the whole activity, getString
     * included, uses the saved language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // 저장된 언어 설정을 Context에 적용
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // 화면 켜짐 유지
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        // Shows the reattach notice when the activity is created with the extra. onNewIntent
        // covers an instance that is reused.
        if (getIntent().getBooleanExtra(EXTRA_PRINTER_REATTACHED, false)) {
            Toast.makeText(this, R.string.str_printer_reattached, Toast.LENGTH_LONG).show();
        }

        // 저장된 언어 설정 적용 + 스피너 인덱스 매칭 (리스너 fire 방지)
        selectedLang = LocaleHelper.getSavedLanguage(this);
        Spinner spinner = findViewById(R.id.spinner_lang);
        ArrayAdapter<String> langAdapter =
            new ArrayAdapter<>(this, R.layout.item_spinner_lang, LANG_LABELS);
        langAdapter.setDropDownViewResource(R.layout.item_spinner_lang_dropdown);
        spinner.setAdapter(langAdapter);

        // Falls back to position 0 when the saved code is not in LANG_CODES. For example, a saved
        // "fr" gives index 3.
        int savedIndex = 0;
        for (int i = 0; i < LANG_CODES.length; i++) {
            if (LANG_CODES[i].equals(selectedLang)) { savedIndex = i; break; }
        }
        // Sets the saved position without animation before the listener is attached.
        spinner.setSelection(savedIndex, false);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String lang = LANG_CODES[position];
                // Reporting the language already in use does nothing, so only a real change
                // restarts the screen.
                if (!lang.equals(selectedLang)) {
                    selectLanguage(lang);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        findViewById(R.id.btn_start).setOnClickListener(v -> checkAndRequestUsbPermission());
        findViewById(R.id.btn_tcpip).setOnClickListener(v -> showTcpIpDialog());

        applyStartButtonsBottomInset();
    }

    /**
     * 하단 버튼을 시스템 바 위로 올림.
     * 레이아웃의 기존 하단 마진에 시스템 바 inset 만큼 더함.
     */
    private void applyStartButtonsBottomInset() {
        final View btnRow = findViewById(R.id.ll_start_buttons);
        // Captured once from the layout so each inset pass starts from the original margin instead
        // of adding up. For example, a 24 px base and a 48 px bar give 72 px on every pass, never
        // 120.
        final int baseBottom = ((ConstraintLayout.LayoutParams) btnRow.getLayoutParams()).bottomMargin;
        ViewCompat.setOnApplyWindowInsetsListener(btnRow, (v, insets) -> {
            int navBottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) v.getLayoutParams();
            lp.bottomMargin = baseBottom + navBottom;
            v.setLayoutParams(lp);
            // Returned unconsumed so other views still receive the insets.
            return insets;
        });
    }

    private void selectLanguage(String lang) {
        // Second guard, so any caller passing the current language gets a no-op.
        if (lang.equals(selectedLang)) return;
        selectedLang = lang;
        LocaleHelper.saveLanguage(this, lang);
        // 액티비티를 재시작해 새 언어를 적용
        Intent intent = getIntent();
        // Relaunches with the same intent, extras included, then finishes this instance. The
        // no-animation flag and overridePendingTransition(0, 0) make the swap instant.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    /** 프린터 USB 장치의 권한을 확인하고, 없으면 요청. */
    private void checkAndRequestUsbPermission() {
        // Fetched again in case onCreate got null.
        if (usbManager == null) {
            usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        }
        if (usbManager == null) {
            Toast.makeText(this, R.string.str_usb_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }

        UsbDevice device = getConnectedDevice();
        if (device == null) {
            Toast.makeText(this, R.string.str_usb_device_not_found, Toast.LENGTH_SHORT).show();
            return;
        }

        // Without permission, the request is asynchronous. The answer comes back as the app's own
        // broadcast to usbReceiver, which then calls navigateToMain only if permission was
        // granted.
        if (!usbManager.hasPermission(device)) {
            Log.d(TAG, "USB 권한 요청 중...");

            Intent permissionIntent = new Intent(getUsbPermissionAction());
            // FLAG_ONE_SHOT lets the PendingIntent be sent only once. Request code 0 is reused on
            // every tap. It is mutable so that the system can add the device and the result.
            int flag = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE;
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, permissionIntent, flag);

            usbManager.requestPermission(device, pendingIntent);
        } else {
            Log.d(TAG, "USB 권한 이미 있음");
            navigateToMain();
        }
    }

    /**
     * Returns the first attached device matching both IDs, or null when the list is empty or
     * nothing matches. If several devices match, HashMap iteration order decides which one is
     * returned.
     */
    private UsbDevice getConnectedDevice() {
        if (usbManager == null) return null;
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList == null || deviceList.isEmpty()) {
            Log.w(TAG, "연결된 USB 장치 없음");
            return null;
        }
        for (UsbDevice dev : deviceList.values()) {
            if (dev.getVendorId() == 0x066F && dev.getProductId() == 0x5100) {
                return dev;
            }
        }
        Log.w(TAG, "일치하는 USB 장치를 찾지 못함");
        return null;
    }

    /** 백그라운드에서 USB 연결 설정 후 MainActivity로 전환. */
    private void navigateToMain() {
        // A new single-thread executor is made per call. Calling shutdown right after execute
        // still lets the queued task finish, and then its thread ends.
        ExecutorService exec = Executors.newSingleThreadExecutor();
        exec.execute(() -> {
            try {
                // Connection type 2 is the value this USB path sets, while navigateToMainTcpIp
                // sets 1.
                CommonIO.SetConnectionType(2);
                CommonIO.SetUsbManager(usbManager);
                String[] devOut = new String[1];
                // devOut is a one-element out parameter. rc and the device string are only logged.
                int rc = CommonIO.SearchPrinterM(devOut);
                Log.d(TAG, "SearchPrinterM rc=" + rc + " dev=" + (devOut[0] == null ? "null" : devOut[0]));
                CommonIO.SetConnectionType(2);
            } catch (Exception e) {
                // Setup failures are only logged, and navigation to MainActivity still goes ahead.
                Log.w(TAG, "USB 초기화 예외: " + e.getMessage());
            }
            runOnUiThread(() -> {
                BaseNavActivity.clearPrinterInfoCache();
                Intent intent = new Intent(StartActivity.this, MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task, removes
                // anything above it and delivers the intent to it. This activity is not finished
                // here.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            });
        });
        exec.shutdown();
    }

    private void navigateToMainTcpIp(String ipAddress) {
        // 백그라운드에서 IP 설정 후 MainActivity로 전환
        ExecutorService exec = Executors.newSingleThreadExecutor();
        exec.execute(() -> {
            try {
                NetworkSendRecvProcess.SetIpAddress(ipAddress);
                // The address is set before the type is switched to 1. Exceptions are logged and
                // navigation proceeds, as on the USB path.
                CommonIO.SetConnectionType(1);
            } catch (Exception e) {
                Log.w(TAG, "TCP/IP 초기화 예외: " + e.getMessage());
            }
            runOnUiThread(() -> {
                // tcpip_connected is formatted with the chosen address.
                Toast.makeText(this, getString(R.string.tcpip_connected, ipAddress), Toast.LENGTH_SHORT).show();
                BaseNavActivity.clearPrinterInfoCache();
                Intent intent = new Intent(StartActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            });
        });
        exec.shutdown();
    }

    /** TCP/IP 프린터 검색 다이얼로그를 띄움. */
    private void showTcpIpDialog() {
        // Screen density converts dp to pixels for the views built in code. At density 2.0, the 16
        // dp padding becomes 32 px.
        float d = getResources().getDisplayMetrics().density;

        // 메인 레이아웃 (라이트 배경)
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(0xFFFBFBFB);
        int pad = (int)(16 * d);
        mainLayout.setPadding(pad, pad, pad, pad);

        // 상태 표시
        TextView tvStatus = new TextView(this);
        tvStatus.setText(R.string.tcpip_searching);
        tvStatus.setTextColor(0xFF5C5C5C);
        tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvStatus.setGravity(Gravity.CENTER);
        mainLayout.addView(tvStatus, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 진행바
        ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        pb.setIndeterminate(true);
        LinearLayout.LayoutParams pbParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int)(4 * d));
        pbParams.topMargin = (int)(8 * d);
        mainLayout.addView(pb, pbParams);

        // 구분선
        View divider = new View(this);
        divider.setBackgroundColor(0xFFDEDEDE);
        LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int)(1 * d));
        divParams.topMargin = (int)(8 * d);
        mainLayout.addView(divider, divParams);

        // IP 리스트
        mIpList = new ArrayList<>();
        // getView restyles every row, recycled convertView rows included, since the stock list
        // item layout sets only the text.
        mIpAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mIpList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView)super.getView(position, convertView, parent);
                tv.setTextColor(0xFF262626);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                tv.setTypeface(null, Typeface.BOLD);
                int vp = (int)(14 * d);
                tv.setPadding((int)(12*d), vp, (int)(12*d), vp);
                return tv;
            }
        };

        ListView lv = new ListView(this);
        lv.setAdapter(mIpAdapter);
        lv.setDividerHeight((int)(1 * d));
        lv.setDivider(new ColorDrawable(0xFFDEDEDE));
        lv.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        LinearLayout.LayoutParams lvParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int)(200 * d));
        lvParams.topMargin = (int)(4 * d);
        mainLayout.addView(lv, lvParams);

        // 다이얼로그 (라이트 테마)
        mTcpDialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
            .setTitle(R.string.tcpip_dialog_title)
            .setView(mainLayout)
            .setNegativeButton(R.string.tcpip_btn_close, null)
            .setNeutralButton(R.string.tcpip_btn_rescan, null)
            .create();

        // Button views exist only after show, so styling and the rescan handler are set here. A
        // click listener set on the button itself keeps the dialog open, whereas the builder's
        // null listener dismisses it.
        mTcpDialog.setOnShowListener(dialog -> {
            mTcpDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(0xFFFBFBFB));
            mTcpDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(0xFF918AB1);
            mTcpDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            mTcpDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xFF262626);
            mTcpDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            mTcpDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                // Clears the list and status, then starts a fresh Discoverer with its own new
                // handler.
                mIpList.clear();
                mIpAdapter.notifyDataSetChanged();
                tvStatus.setText(R.string.tcpip_searching);
                pb.setVisibility(View.VISIBLE);
                startTcpSearch(tvStatus, pb);
            });
        });

        lv.setOnItemClickListener((parent, view, position, id) -> {
            String ip = mIpList.get(position);
            // The dialog is dismissed first, then the address is handed to navigateToMainTcpIp.
            mTcpDialog.dismiss();
            navigateToMainTcpIp(ip);
        });

        mTcpDialog.show();
        // The search starts right after show, so results land in a dialog that is already visible.
        startTcpSearch(tvStatus, pb);
    }

    private void startTcpSearch(TextView tvStatus, ProgressBar pb) {
        // Bound to the main looper, so messages from the Discoverer update the views on the UI
        // thread.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Any message hides the progress bar, so the first found address already ends the
                // busy indicator.
                pb.setVisibility(View.GONE);
                String ip = msg.getData().getString("ipaddress");
                // A non-empty "ipaddress" counts as a find and is added once. An absent or empty
                // one is read as the end of the search. For example, the same address twice
                // followed by an empty message leaves one entry and shows the complete status with
                // count 1.
                if (ip != null && !ip.isEmpty()) {
                    if (!mIpList.contains(ip)) {
                        mIpList.add(ip);
                    }
                    tvStatus.setText(getString(R.string.tcpip_found, mIpList.size()));
                } else {
                    if (mIpList.isEmpty()) {
                        tvStatus.setText(R.string.tcpip_not_found);
                    } else {
                        tvStatus.setText(getString(R.string.tcpip_complete, mIpList.size()));
                    }
                }
                mIpAdapter.notifyDataSetChanged();
            }
        };

        try {
            // The application context supplies the Wi-Fi service. The Discoverer receives the
            // handler through setHandler before start.
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            Discoverer discoverer = new Discoverer(wm);
            discoverer.setHandler(handler);
            discoverer.start();
        } catch (Exception e) {
            // On failure, the status shows an error and the bar hides, while the list keeps its
            // current entries.
            Log.e(TAG, "TCP search error", e);
            tvStatus.setText(R.string.tcpip_error);
            pb.setVisibility(View.GONE);
        }
    }

    /**
     * Reached when this instance is reused for a new intent, so the reattach notice is checked
     * here as well as in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra(EXTRA_PRINTER_REATTACHED, false)) {
            Toast.makeText(this, R.string.str_printer_reattached, Toast.LENGTH_LONG).show();
        }
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    protected void onStart() {
        super.onStart();
        if (!isReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction(getUsbPermissionAction());
            // From API 33, the receiver is registered as not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(usbReceiver, filter);
            }
            isReceiverRegistered = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregister errors are only logged. The flag is reset either way, so the next onStart
        // registers again.
        if (isReceiverRegistered) {
            try {
                unregisterReceiver(usbReceiver);
            } catch (Exception e) {
                Log.w(TAG, "unregisterReceiver 오류: " + e.getMessage());
            }
            isReceiverRegistered = false;
        }
    }
}
