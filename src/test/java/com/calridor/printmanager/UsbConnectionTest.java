/*
 * Tests the app's USB path, with UsbLink attaching a CardPrinter or an Engraver as a device in
 * Robolectric's UsbManager, with or without permission. With permission, the start button
 * connects, switches the connection type to 2 and opens MainActivity. Without permission, the
 * click only registers a permission request; the test then answers it through a broadcast whose
 * action is the package name plus "_GRANT_USB", and a denial must give a toast. Other tests check
 * that exchanges fail after the device is detached, that the printer search skips a non-printer,
 * and that the CDC ACM port refuses writes once closed.
 */
package com.calridor.printmanager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;

import java.io.IOException;

import brivara.pointmanlib.PrinterIO.CommonIO;
import brivara.pointmanlib.PrinterIO.CommonUtils;
import brivara.pointmanlib.PrinterIO.Config_Process;
import brivara.pointmanlib.usbserial.driver.CdcAcmSerialDriver;
import brivara.pointmanlib.usbserial.driver.UsbSerialPort;
import standin.Engraver;
import standin.UsbLink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

public class UsbConnectionTest extends Harness {

    @Test
    public void startButtonConnectsOverUsbAndReadsThePrinter() {
        // The final true attaches the device with permission already granted; the permission tests
        // pass false.
        UsbLink.attach(app, "printer", 0x066F, 0x5100, UsbLink.printer(printer), true);
        // Type 1 is set first, so the 2 checked below proves the USB connect changed it.
        CommonIO.SetConnectionType(1);
        StartActivity start = open(StartActivity.class);

        click(start, R.id.btn_start);
        waitUntil(() -> shadowOf(start).peekNextStartedActivity() != null);
        Intent main = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class, classOf(main));
        assertEquals(2, CommonIO.GetConnectionType());

        MainActivity activity = open(MainActivity.class, main);
        assertEquals("NU50123456", text(activity, R.id.tv_sn_nav));
    }

    @Test
    public void withoutPermissionAskedThenDeniedShowsToast() {
        UsbDevice device = UsbLink.attach(app, "printer", 0x066F, 0x5100, UsbLink.printer(printer), false);
        StartActivity start = open(StartActivity.class);
        click(start, R.id.btn_start);
        // Without permission, the click only asks; nothing starts until the answer comes.
        assertNull(shadowOf(start).getNextStartedActivity());

        // The action must match the one the app listens on, the package name plus "_GRANT_USB", or
        // the denial is never received.
        Intent denied = new Intent(app.getPackageName() + "_GRANT_USB")
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
        app.sendBroadcast(denied);
        waitUntil(() -> app.getString(R.string.str_usb_permission_denied).equals(latestToast()));
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void withoutPermissionAskedThenGrantedOpensMain() throws Exception {
        UsbDevice device = UsbLink.attach(app, "printer", 0x066F, 0x5100, UsbLink.printer(printer), false);
        StartActivity start = open(StartActivity.class);
        click(start, R.id.btn_start);
        // FLAG_NO_CREATE makes getBroadcast return the PendingIntent the click registered instead
        // of creating one; if the click registered none, it returns null.
        PendingIntent asked = PendingIntent.getBroadcast(app, 0, new Intent(app.getPackageName() + "_GRANT_USB"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);

        // As the system does: it grants, then fills in the device and the answer.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        asked.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        waitUntil(() -> shadowOf(start).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class, nextStarted(start));
    }

    @Test
    public void exchangesFailOnceThePrinterIsPulled() {
        // useUsb gives the attached printer device, so the same device can be detached later.
        UsbDevice device = useUsb();
        Config_Process.ReturnValue value = new Config_Process.ReturnValue();
        // 0 means the serial read succeeded while the device was attached.
        assertEquals(0, Config_Process.getGPS(value));
        UsbLink.detach(app, device);
        // After the detach, the higher-level call reports -1 instead of throwing.
        assertEquals(-1, Config_Process.getGPS(value));
        // The raw exchange underneath throws IOException instead of returning a code.
        assertThrows(IOException.class, () -> CommonIO.SendRecvDataEx(CommonUtils.getCommand("!GPS"), new byte[16], 16));
    }

    @Test
    public void noPrinterShowsNotFoundToast() {
        StartActivity start = open(StartActivity.class);
        // No device is attached in this test, so the start button must end in the not-found toast.
        clickForToast(start, R.id.btn_start, app.getString(R.string.str_usb_device_not_found));
    }

    @Test
    public void driverLeavesOtherDevicesAloneAndRefusesAClosedPort() throws IOException {
        // The engraver is attached with permission, so the search below fails only because the
        // device is not a printer.
        UsbDevice engraver = UsbLink.attach(app, "engraver", Engraver.VENDOR_ID, Engraver.PRODUCT_ID, new Engraver(), true);
        CommonIO.SetConnectionType(2);
        UsbManager manager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        CommonIO.SetUsbManager(manager);
        // -1 from SearchPrinterM means the only attached device was passed over.
        assertEquals(-1, CommonIO.SearchPrinterM(new String[1]));

        // The driver is built on the engraver directly, so the port's open and close handling is
        // tested without any printer search.
        UsbSerialPort port = new CdcAcmSerialDriver(engraver).getPorts().get(0);
        port.open(manager.openDevice(engraver));
        port.close();
        // A write after close() must throw IOException, not send anything.
        assertThrows(IOException.class, () -> port.write(new byte[] { 1 }, 100));
    }
}
