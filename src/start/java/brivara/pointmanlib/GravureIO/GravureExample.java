/*
 * Runs GravureProcess through one engraving against an Engraver attached over USB and prints each
 * call's return value, without assertions. Search has to find the device through the UsbManager
 * before openDevice. The text the Engraver received is printed after the card position, and
 * CloseDevice ends the run.
 */
package brivara.pointmanlib.GravureIO;

import android.content.Context;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.Engraver;
import standin.UsbLink;

/**
 * Example: engraves "12 34" on the engraving machine stand-in over USB serial, under Robolectric.
 * Run: mvn -B -q test -Dtest=GravureExample -Dsurefire.failIfNoSpecifiedTests=false
 *      -Dmaven.test.redirectTestOutputToFile=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbLink.class)
public class GravureExample {

    @Test
    public void engrave() {
        Engraver engraver = new Engraver();
        // Registers the Engraver under its vendor and product ids, so the UsbManager from the
        // application context lists it.
        UsbLink.attach(RuntimeEnvironment.getApplication(), "engraver", Engraver.VENDOR_ID, Engraver.PRODUCT_ID, engraver, true);
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);

        System.out.println("Search: " + GravureProcess.Search(usbManager));
        System.out.println("openDevice: " + GravureProcess.openDevice());
        System.out.println("Gravure(\"12 34\"): " + GravureProcess.Gravure("12 34"));
        System.out.println("GetCardPos: " + GravureProcess.GetCardPos());
        System.out.println("Engraved: \"" + engraver.engravedText() + "\"");
        GravureProcess.CloseDevice();
    }
}
