/*
 * Checks the Function screens and the firmware update against the printer over USB. The areas
 * covered are card moves with a position query, the ribbon sensor, the TPH setting, the YMCKO
 * intensities, and updating firmware from the bundled asset or from a picked file. Values the
 * screens write are confirmed on the printer side with printer.setting and with printer.count,
 * which counts commands by name. The firmware tests share three helpers: autoUpdateDialog taps
 * Auto and returns the confirm dialog, pick answers the file picker through the activity-result
 * shadow, and finishUpdate waits for the restart command and then advances the main looper's clock
 * until the completion toast appears.
 */
package com.calridor.printmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Looper;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.time.Duration;

import standin.UsbLink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FunctionSettingsTest extends Harness {

    @Test
    public void functionButtonsMoveTheCardAndReportItsPosition() {
        useUsb();
        FunctionActivity function = open(FunctionActivity.class);
        // Each move's toast is matched as a substring. After each move, checkPosition asks the
        // printer where the card is.
        clickForToast(function, R.id.btn_insert_card, "Insert Card 완료");
        assertEquals(app.getString(R.string.str_inside_printer), checkPosition(function));
        clickForToast(function, R.id.btn_eject_card1, "Front Eject 완료");
        assertEquals(app.getString(R.string.str_no_card), checkPosition(function));
        clickForToast(function, R.id.btn_insert_card, "Insert Card 완료");
        clickForToast(function, R.id.btn_eject_card2, "Stacker Eject 완료");
        assertEquals(app.getString(R.string.str_stacker), checkPosition(function));
        clickForToast(function, R.id.btn_cleaning_card, "Cleaning Card 완료");
        // The cleaning button must reach the printer exactly once.
        assertEquals(1, printer.cleanings());
    }

    /**
     * Clicks the position button, waits for the dialog titled str_ccp_title, and returns its
     * message. It dismisses the dialog because waitForDialog accepts the latest dialog while it
     * shows, and a dialog left open would satisfy the next call at once with its old message.
     */
    private String checkPosition(FunctionActivity function) {
        click(function, R.id.btn_eject_card3);
        AlertDialog dialog = waitForDialog(app.getString(R.string.str_ccp_title));
        String position = message(dialog);
        dialog.dismiss();
        return position;
    }

    @Test
    public void ribbonSensorIsReadAndRecalibrated() {
        useUsb();
        RibbonSensorActivity sensor = open(RibbonSensorActivity.class);
        clickForToast(sensor, R.id.btn_get_ribbon_sensor, app.getString(R.string.str_ribbon_query_complete));
        // The first read must show the printer's starting values, 500 and 800.
        assertEquals("500", text(sensor, R.id.et_white_value));
        assertEquals("800", text(sensor, R.id.et_blue_value));
        // After the set, the next get must match whatever the printer now holds, so the test does
        // not depend on the values the screen chose.
        clickForToast(sensor, R.id.btn_set_ribbon_sensor, app.getString(R.string.str_ribbon_sensor_applied));
        clickForToast(sensor, R.id.btn_get_ribbon_sensor, app.getString(R.string.str_ribbon_query_complete));
        assertEquals(String.valueOf(printer.ribbonSensor()[0]), text(sensor, R.id.et_white_value));
        assertEquals(String.valueOf(printer.ribbonSensor()[1]), text(sensor, R.id.et_blue_value));
    }

    @Test
    public void tphIsReadAndSetWithinItsRange() {
        useUsb();
        TphSettingActivity tph = open(TphSettingActivity.class);
        clickForToast(tph, R.id.btn_get_tph, app.getString(R.string.str_tph_query_complete));
        assertEquals("2800", text(tph, R.id.et_tph_value));
        type(tph, R.id.et_tph_value, "3000");
        clickForToast(tph, R.id.btn_set_tph, "TPH 3000");
        // The set must land in printer setting 0x0a.
        assertEquals(3000, printer.setting(0x0a));
        // The field is cleared before Get, so the 3000 shown afterwards can only come from the
        // printer.
        type(tph, R.id.et_tph_value, "");
        clickForToast(tph, R.id.btn_get_tph, app.getString(R.string.str_tph_query_complete));
        assertEquals("3000", text(tph, R.id.et_tph_value));

        type(tph, R.id.et_tph_value, "2399");
        // 2399 is just under the range named in the toast and must be refused.
        clickForToast(tph, R.id.btn_set_tph, "2400 ~ 3600");
        type(tph, R.id.et_tph_value, "abc");
        clickForToast(tph, R.id.btn_set_tph, app.getString(R.string.str_invalid_number_format));
        // Only the 3000 set reached the printer: the out-of-range and non-numeric inputs each add
        // no SCV.
        assertEquals(1, printer.count("SCV"));
    }

    @Test
    public void intensitiesLoadAndAreSavedAllTogether() {
        useUsb();
        IntensityYmckoActivity intensity = open(IntensityYmckoActivity.class);
        // The screen loads its values when it opens, so the seek bars are read only after the
        // load-complete toast.
        waitUntil(() -> app.getString(R.string.str_intensity_load_complete).equals(latestToast()));
        assertEquals(5, ((SeekBar) intensity.findViewById(R.id.sb_yellow)).getProgress());
        assertEquals(15, ((SeekBar) intensity.findViewById(R.id.sb_black_mono)).getProgress());
        assertEquals("15 / 30", text(intensity, R.id.tv_black_mono_val));

        ((SeekBar) intensity.findViewById(R.id.sb_yellow)).setProgress(7);
        ((SeekBar) intensity.findViewById(R.id.sb_black_mono)).setProgress(20);
        // Save writes all six values and then finishes the screen.
        clickForToast(intensity, R.id.btn_save, "Intensity 6");
        assertTrue(intensity.isFinishing());
        // expected[i] belongs to codes[i]. Yellow (0x0F) and black mono (0x13) were changed; the
        // other four stay at 5.
        int[] expected = { 7, 5, 5, 5, 5, 20 };
        int[] codes = { 0x0F, 0x10, 0x11, 0x12, 0x14, 0x13 };
        for (int i = 0; i < codes.length; i++) assertEquals(expected[i], printer.setting(codes[i]));

        // With setting 0x11 locked, its write fails on the next save. The partial-failure toast
        // must end by naming CYAN with rc=43.
        printer.lockSetting(0x11);
        IntensityYmckoActivity again = open(IntensityYmckoActivity.class);
        waitUntil(() -> app.getString(R.string.str_intensity_load_complete).equals(latestToast()));
        // Reopening shows 7, read back from the printer.
        assertEquals(7, ((SeekBar) again.findViewById(R.id.sb_yellow)).getProgress());
        String toast = clickForToast(again, R.id.btn_save, app.getString(R.string.str_partial_save_failed));
        assertTrue(toast, toast.endsWith("CYAN(rc=43)"));
    }

    @Test
    public void firmwareIsUpdatedFromTheAssetAndFromAPickedFile() throws Exception {
        useUsb();
        FirmwareActivity firmware = open(FirmwareActivity.class);
        // The version appears once the screen's query answers. Update is refused while no file has
        // been chosen.
        waitUntil(() -> "Ver.449".equals(text(firmware, R.id.tv_current_fw)));
        clickForToast(firmware, R.id.btn_firmware_update, app.getString(R.string.str_select_rbn_file_first));

        // Confirming Auto sends the bundled asset, and the printer's stored image must then equal
        // the asset's bytes.
        autoUpdateDialog(firmware).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        finishUpdate(firmware, 1);
        try (InputStream asset = app.getAssets().open("Calridor_DevRTOS_Application_WIFI_TEST.rbn")) {
            assertArrayEquals(asset.readAllBytes(), printer.firmware());
        }

        // A provider's stream may report only part of itself as available.
        byte[] image = "picked firmware image".getBytes();
        Uri picked = Uri.parse("content://files/picked.rbn");
        // Splitting the image at byte 7 across two streams delivers it in two parts, yet the
        // printer must still receive every byte.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new SequenceInputStream(
                new ByteArrayInputStream(image, 0, 7), new ByteArrayInputStream(image, 7, image.length - 7)));
        pick(firmware, picked);
        waitUntil(() -> (app.getString(R.string.str_file_selected) + "picked.rbn").equals(latestToast()));
        click(firmware, R.id.btn_firmware_update);
        // This is the second completed update, so the counts checked are those for 2.
        finishUpdate(firmware, 2);
        assertArrayEquals(image, printer.firmware());

        // A file that cannot be read stops the update before anything is erased.
        pick(firmware, Uri.fromFile(new File(tmp.getRoot(), "missing.rbn")));
        click(firmware, R.id.btn_firmware_update);
        waitUntil(() -> String.valueOf(latestToast()).startsWith(app.getString(R.string.str_update_failed)));
        // DFE stays at 2, the count from the two earlier updates, so the unreadable file added
        // none.
        assertEquals(2, printer.count("DFE"));
    }

    @Test
    public void anUpdateRunsOnWhenTheScreenClosesAndStopsWhenThePrinterIsPulled() {
        UsbDevice device = useUsb();
        // Home is opened first to fill the header cache, because the firmware screen below is
        // built directly rather than through open.
        open(MainActivity.class);
        // A controller is kept so the test can pause, stop and destroy the screen in the middle of
        // the update.
        ActivityController<FirmwareActivity> screen = Robolectric.buildActivity(FirmwareActivity.class).setup();
        waitUntil(() -> "Ver.449".equals(text(screen.get(), R.id.tv_current_fw)));
        autoUpdateDialog(screen.get()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> printer.count("DFE") == 1);
        // Destroying the screen after the first DFE must not stop the update: DFR still arrives
        // and every app thread ends.
        screen.pause().stop().destroy();
        waitUntil(() -> printer.count("DFR") == 1 && appWorkEnded());

        FirmwareActivity again = open(FirmwareActivity.class);
        waitUntil(() -> "Ver.449".equals(text(again, R.id.tv_current_fw)));
        autoUpdateDialog(again).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> printer.count("DFE") == 2);
        // Pulling the printer mid-update must end with the failure toast, and the DFR count must
        // stay at 1.
        UsbLink.detach(app, device);
        waitUntil(() -> String.valueOf(latestToast()).startsWith(app.getString(R.string.str_update_failed)));
        assertEquals(1, printer.count("DFR"));
    }

    @Test
    public void autoUpdateWaitsUntilThePrinterHasSaidWhichCpuItHas() {
        UsbDevice device = useUsb();
        open(MainActivity.class);
        // The printer is detached before the firmware screen opens, so the screen's first query
        // cannot be answered.
        UsbLink.detach(app, device);
        FirmwareActivity firmware = open(FirmwareActivity.class);
        // Auto tapped before the CPU is known shows the load-failed toast and no dialog.
        clickForToast(firmware, R.id.btn_fw_auto, app.getString(R.string.str_load_failed_check_connection));
        assertFalse(latestDialog() != null && latestDialog().isShowing());

        // After reattaching, the version appears and Auto offers the dialog, which is dismissed
        // without updating.
        useUsb();
        waitUntil(() -> "Ver.449".equals(text(firmware, R.id.tv_current_fw)));
        autoUpdateDialog(firmware).dismiss();
    }

    /** Taps Auto: the dialog offers the image for the printer's new CPU. */
    private AlertDialog autoUpdateDialog(FirmwareActivity firmware) {
        click(firmware, R.id.btn_fw_auto);
        AlertDialog confirm = waitForDialog(app.getString(R.string.str_firmware_auto_update_title));
        assertTrue(message(confirm).contains("Calridor_DevRTOS_Application_WIFI_TEST.rbn"));
        return confirm;
    }

    /**
     * Clicks Select, takes the intent the activity started for a result, and answers it with
     * RESULT_OK and the given URI.
     */
    private void pick(FirmwareActivity firmware, Uri file) {
        click(firmware, R.id.btn_fw_select);
        Intent pick = shadowOf(firmware).getNextStartedActivityForResult().intent;
        shadowOf(firmware).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
    }

    /** Waits for erase, write and verify to reach 100 % and the restart, then the reboot wait. */
    private void finishUpdate(FirmwareActivity firmware, int updates) {
        waitUntil(() -> printer.count("DFR") == updates);
        // The DFE, DFD and DFV counts must total three per update.
        assertEquals(updates * 3, printer.count("DFE") + printer.count("DFD") + printer.count("DFV"));
        // The progress ring and the 30 s reboot wait run on the main looper's clock.
        waitUntil(() -> {
            // Each pass moves the main looper's clock on by 1 s, so the 30 s wait takes about 30
            // passes instead of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return app.getString(R.string.str_firmware_update_complete).equals(latestToast());
        });
        assertEquals("100%", text(firmware, R.id.tv_progress_pct));
    }
}
