/*
 * Checks the header and bottom tabs shared by the navigation screens. It covers the printer
 * details shown in the header, the rule that only Home reads the header again, which screen each
 * tab and menu button opens, and how USB detach and attach broadcasts send the app back to
 * StartActivity. GPS counts on the printer show when the header was read.
 */
package com.calridor.printmanager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HeaderNavigationTest extends Harness {

    /**
     * TABS and INDICATORS are parallel: index i is one tab and its indicator, in the same order as
     * the screens array in the tab test.
     */
    private static final int[] TABS = { R.id.tab_home, R.id.tab_test_print, R.id.tab_ms_ic_rf, R.id.tab_function, R.id.tab_fw_update };
    private static final int[] INDICATORS = { R.id.ind_home, R.id.ind_test_print, R.id.ind_ms_ic_rf, R.id.ind_function, R.id.ind_fw_update };

    @Test
    public void headerShowsThePrinterAndIsReadAgainOnlyFromHome() {
        useUsb();
        MainActivity main = open(MainActivity.class);
        assertEquals("NU50123456", text(main, R.id.tv_sn_nav));
        assertEquals("N50", text(main, R.id.tv_model_name));
        assertEquals("YMCKO", text(main, R.id.tv_ribbon_type));
        assertEquals("1000", text(main, R.id.tv_ribbon_qty));
        LottieAnimationView printerView = main.findViewById(R.id.lav_printer);
        waitUntil(() -> printerView.getComposition() != null);
        assertEquals(com.airbnb.lottie.LottieCompositionFactory.fromAssetSync(app, "nuviamov.lottie").getValue(),
                printerView.getComposition());
        // So far there is one GPS, from opening Home.
        assertEquals(1, printer.count("GPS"));

        click(main, R.id.tab_function);
        // The intent Home started is opened. With the header cached, the Function screen shows the
        // serial without another GPS.
        FunctionActivity function = open(FunctionActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("NU50123456", text(function, R.id.tv_sn_nav));
        assertEquals(1, printer.count("GPS"));

        click(function, R.id.tab_home);
        open(MainActivity.class, shadowOf(function).getNextStartedActivity());
        // Going back to Home reads the header again, making 2 GPS.
        assertEquals(2, printer.count("GPS"));
    }

    @Test
    public void tabsOpenAndHighlightTheirScreenAndMenusOpenTheirs() {
        useUsb();
        Class<?>[] screens = { MainActivity.class, TestPrintActivity.class, MsIcRfActivity.class,
                FunctionActivity.class, FirmwareActivity.class };
        // Starting from the firmware screen, each tab in turn must start its screen and finish the
        // current one. The new screen must show only its own indicator.
        Activity current = open(FirmwareActivity.class);
        for (int tab = 0; tab < TABS.length; tab++) {
            click(current, TABS[tab]);
            Intent next = shadowOf(current).getNextStartedActivity();
            assertEquals(screens[tab], classOf(next));
            assertTrue(current.isFinishing());
            current = open(classOf(next).asSubclass(Activity.class), next);
            for (int i = 0; i < TABS.length; i++) {
                assertEquals(i == tab, visible(current, INDICATORS[i]));
                ImageView icon = (ImageView) ((ViewGroup) current.findViewById(TABS[i])).getChildAt(1);
                // Pixel 12,12 of the tab's second child must be rgb 5E 35 B1 for the selected tab
                // only.
                int pixel = ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(12, 12);
                assertEquals(i == tab, pixel == Color.rgb(0x5E, 0x35, 0xB1));
            }
        }

        assertMenu(MainActivity.class, R.id.btn_test_print, TestPrintActivity.class);
        assertMenu(MainActivity.class, R.id.btn_ms_ic_rf, MsIcRfActivity.class);
        assertMenu(MainActivity.class, R.id.btn_function, FunctionActivity.class);
        assertMenu(MainActivity.class, R.id.btn_fw_update, FirmwareActivity.class);
        assertMenu(MsIcRfActivity.class, R.id.btn_ms_card, MsCardActivity.class);
        assertMenu(MsIcRfActivity.class, R.id.btn_ic_card, IcCardActivity.class);
        assertMenu(MsIcRfActivity.class, R.id.btn_rf_card, RfCardActivity.class);
        assertMenu(MsIcRfActivity.class, R.id.btn_ultrac, UltraCActivity.class);
        assertMenu(FunctionActivity.class, R.id.btn_ribbon_sensor, RibbonSensorActivity.class);
        assertMenu(FunctionActivity.class, R.id.btn_tph_sensor, TphSettingActivity.class);
        assertMenu(FunctionActivity.class, R.id.btn_intensity_ymcko, IntensityYmckoActivity.class);
    }

    /**
     * Unlike a tab, a menu button starts its screen without finishing the current one.
     */
    private void assertMenu(Class<? extends Activity> screen, int button, Class<?> opened) {
        Activity activity = open(screen);
        click(activity, button);
        assertEquals(opened, nextStarted(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unplugAndReplugReturnToTheStartScreen() {
        useUsb();
        MainActivity main = open(MainActivity.class);
        // A detach broadcast must send the screen to StartActivity with EXTRA_PRINTER_DETACHED
        // set, and finish it.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals(StartActivity.class, classOf(back));
        assertTrue(back.getBooleanExtra(StartActivity.EXTRA_PRINTER_DETACHED, false));
        assertTrue(main.isFinishing());

        FunctionActivity function = open(FunctionActivity.class);
        // An attach broadcast must also finish the screen. The StartActivity it starts then shows
        // the reattached toast.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent reattached = shadowOf(function).getNextStartedActivity();
        assertTrue(function.isFinishing());
        open(StartActivity.class, reattached);
        assertEquals(app.getString(R.string.str_printer_reattached), latestToast());
    }

    @Test
    public void logoTapShowsThePrintJobStatus() {
        useUsb();
        MainActivity main = open(MainActivity.class);
        // The logo tap must send exactly one PJS and show its fields in a toast.
        String toast = clickForToast(main, R.id.iv_logo_calridor, "PJS elapsed");
        assertTrue(toast, toast.contains("status=0x00  job=0  pCode1=0x00"));
        assertEquals(1, printer.count("PJS"));
    }
}
