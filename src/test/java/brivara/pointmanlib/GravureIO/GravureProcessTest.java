/*
 * Checks GravureProcess against an Engraver attached as a USB device. attach() does the Search and
 * openDevice that each engraving test needs and asserts both return 0. The tests then engrave,
 * move the card and close the device. Success is expected as 0 and refusal as -1.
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

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbLink.class)
public class GravureProcessTest {

    private final UsbManager usbManager =
            (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);

    private Engraver attach() {
        Engraver engraver = new Engraver();
        UsbLink.attach(RuntimeEnvironment.getApplication(), "engraver", Engraver.VENDOR_ID, Engraver.PRODUCT_ID, engraver, true);
        assertEquals(0, GravureProcess.Search(usbManager));
        assertEquals(0, GravureProcess.openDevice());
        return engraver;
    }

    @Test
    public void engravesTheStringAndReportsTheCardPosition() {
        Engraver engraver = attach();
        assertEquals(0, GravureProcess.Gravure("12 34"));
        assertEquals("12 34", engraver.engravedText());
        assertEquals(0, GravureProcess.GetCardPos());
        assertEquals(0, GravureProcess.CardIn());
        // GetCardPos tracks the card moves: 0 after engraving, 1 after CardIn and 2 after
        // CardBackHold.
        assertEquals(1, GravureProcess.GetCardPos());
        assertEquals(0, GravureProcess.CardBackHold());
        assertEquals(2, GravureProcess.GetCardPos());
        GravureProcess.CloseDevice();
    }

    @Test
    public void refusesWhatItCannotEngrave() {
        // Before anything is attached, Search finds no device and openDevice fails too.
        assertEquals(-1, GravureProcess.Search(usbManager));
        assertEquals(-1, GravureProcess.openDevice());
        Engraver engraver = attach();
        assertEquals(-1, GravureProcess.Gravure("1a"));
        // The leading digit of "1a" was still engraved, so the string is refused at the letter
        // rather than checked up front.
        assertEquals("1", engraver.engravedText());
        assertEquals(-1, GravureProcess.Gravure("12345678901234567890123456789012"));
        // Reset still answers 0 after the refusals, while CardReversStep returns -1 in this state.
        assertEquals(0, GravureProcess.Reset());
        assertEquals(-1, GravureProcess.CardReversStep());
        GravureProcess.CloseDevice();
    }
}
