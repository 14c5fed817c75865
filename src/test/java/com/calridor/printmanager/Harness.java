package com.calridor.printmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import brivara.pointmanlib.PrinterIO.CommonIO;
import brivara.pointmanlib.TcpipInterface.NetworkSendRecvProcess;
import brivara.pointmanlib.usbserial.UsbSendRecvProcess;
import brivara.pointmanlib.usbserial.util.SerialInputOutputManager;
import standin.CardPrinter;
import standin.UsbLink;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the printer stand-in, over USB or TCP/IP.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbLink.class)
public abstract class Harness {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected Application app;
    protected CardPrinter printer;

    @Before
    public void createPrinter() throws Exception {
        app = RuntimeEnvironment.getApplication();
        printer = CardPrinter.standard(tmp.newFolder("printed"));
        BaseNavActivity.clearPrinterInfoCache();
    }

    /**
     * The USB connection is one process-wide instance, so a screen's query still running would
     * reach into the next test: let the app's work end while its printer is there, then start anew.
     */
    @After
    public void closePrinter() {
        waitUntil(Harness::appWorkEnded);
        UsbSendRecvProcess.getInstance().disconnect();
        UsbSendRecvProcess.getInstance().setInstance(null);
        printer.close();
    }

    /** True once no other thread runs the app's or the library's code (the USB reader aside). */
    protected static boolean appWorkEnded() {
        return Thread.getAllStackTraces().entrySet().stream().noneMatch(t ->
                t.getKey() != Thread.currentThread() && runsAppWork(t.getValue()));
    }

    private static boolean runsAppWork(StackTraceElement[] stack) {
        String frames = Arrays.toString(stack);
        return (frames.contains("com.calridor.") || frames.contains("brivara.pointmanlib."))
                && !frames.contains(SerialInputOutputManager.class.getName());
    }

    /** Attaches the printer over USB and points CommonIO at it, as StartActivity does. */
    protected UsbDevice useUsb() {
        UsbDevice device = UsbLink.attach(app, "printer", 0x066F, 0x5100, UsbLink.printer(printer), true);
        CommonIO.SetConnectionType(2);
        CommonIO.SetUsbManager((UsbManager) app.getSystemService(Context.USB_SERVICE));
        CommonIO.SearchPrinterM(new String[1]);
        return device;
    }

    /** Serves the printer on 127.0.0.1:9200 and points CommonIO at it. */
    protected void useTcp() throws Exception {
        printer.serve();
        NetworkSendRecvProcess.SetIpAddress("127.0.0.1");
        CommonIO.SetConnectionType(1);
    }

    /** Starts the activity and, for a screen with the printer header, waits until it is read. */
    protected <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(app, type));
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        // As in the app, the other screens are reached from Home, which reads the printer header.
        if (BaseNavActivity.class.isAssignableFrom(type) && type != MainActivity.class
                && BaseNavActivity.cachedRibbonType.isEmpty()) {
            open(MainActivity.class);
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        if (activity instanceof BaseNavActivity) {
            waitUntil(() -> text(activity, R.id.tv_sn_nav).startsWith("NU"));
        }
        return activity;
    }

    /** Runs the main looper until the condition holds; background work goes on meanwhile. */
    protected static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting; last toast: " + ShadowToast.getTextOfLatestToast());
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    /** Clicks and waits for the next toast that contains the text. */
    protected static String clickForToast(Activity activity, int id, String expected) {
        ShadowToast.reset();
        click(activity, id);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains(expected));
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for a showing dialog with this title. */
    protected static AlertDialog waitForDialog(String title) {
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(latestDialog()).getTitle())));
        return latestDialog();
    }

    protected static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    protected static Class<?> nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : classOf(next);
    }

    protected static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
