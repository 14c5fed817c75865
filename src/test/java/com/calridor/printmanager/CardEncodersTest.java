/*
 * Drives the four card-encoder screens (magnetic stripe, contact IC, contactless RF and Ultralight
 * C) over USB against CardPrinter. Each test inserts a card, uses the screen's encode, read or
 * APDU buttons, then ejects the card. Most steps go through Harness.clickForToast, which clears
 * toasts, clicks, and waits for a toast containing the given text, so a step passes only once the
 * screen has reported that result. Where the card position is checked, it is 0 after an eject and
 * 144 after the IC contact move.
 */
package com.calridor.printmanager;

import android.graphics.Rect;
import android.widget.CheckBox;
import android.widget.RadioButton;

import org.junit.Test;

import standin.CardPrinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class CardEncodersTest extends Harness {

    @Test
    public void magneticTracksAreEncodedAndDecodedBack() {
        // useUsb comes before open, because open waits until the header shows a serial starting
        // with NU, and that needs the printer attached.
        useUsb();
        MsCardActivity ms = open(MsCardActivity.class);
        clickForToast(ms, R.id.btn_ms_insert_card, "Insert Card");
        type(ms, R.id.et_iso1_a, "HELLO WORLD");
        type(ms, R.id.et_iso2_a, "1234567890");
        type(ms, R.id.et_iso3_a, "0987654321");
        // Decode is clicked only after the encode toast has arrived, so it reads back what was
        // just written.
        clickForToast(ms, R.id.btn_ms_encode, app.getString(R.string.str_encode_complete));
        clickForToast(ms, R.id.btn_ms_decode, app.getString(R.string.str_decode_complete));
        assertEquals("HELLO WORLD", text(ms, R.id.et_iso1_b));
        assertEquals("1234567890", text(ms, R.id.et_iso2_b));
        assertEquals("0987654321", text(ms, R.id.et_iso3_b));

        // btn_auto_enc fills the inputs itself. Track 1 must round-trip unchanged, and track 2
        // must decode to exactly 37 characters.
        click(ms, R.id.btn_auto_enc);
        clickForToast(ms, R.id.btn_ms_encode, app.getString(R.string.str_encode_complete));
        clickForToast(ms, R.id.btn_ms_decode, app.getString(R.string.str_decode_complete));
        assertEquals(text(ms, R.id.et_iso1_a), text(ms, R.id.et_iso1_b));
        assertEquals(37, text(ms, R.id.et_iso2_b).length());

        // Track 2 takes digits only: the encoder refuses letters.
        click(ms, R.id.btn_auto_enc);
        type(ms, R.id.et_iso2_a, "ABC");
        clickForToast(ms, R.id.btn_ms_encode, "rc=24");

        // With all three track boxes unchecked, encode must answer with the
        // select-at-least-one-track message.
        for (int box : new int[] { R.id.cb_iso1, R.id.cb_iso2, R.id.cb_iso3 }) ((CheckBox) ms.findViewById(box)).setChecked(false);
        clickForToast(ms, R.id.btn_ms_encode, app.getString(R.string.str_select_at_least_one_track));

        clickForToast(ms, R.id.btn_ms_eject_card, "Eject Card");
        assertEquals(0, printer.cardPosition());
    }

    @Test
    public void icCardAnswersItsAtrAndApdusInTheChosenSlot() {
        useUsb();
        IcCardActivity ic = open(IcCardActivity.class);
        // Powering on before a card is inserted must fail and show the failure toast.
        clickForToast(ic, R.id.btn_power_on, app.getString(R.string.str_power_on_failed));    // no card yet
        clickForToast(ic, R.id.btn_ic_insert_card, "Insert Card");
        clickForToast(ic, R.id.btn_ic_contact, "IC Contact");
        // After IC Contact the printer reports the card at position 144; power-on is tried only
        // once it is there.
        assertEquals(144, printer.cardPosition());
        clickForToast(ic, R.id.btn_power_on, app.getString(R.string.str_power_on_complete));
        String atr = text(ic, R.id.et_atr);
        assertTrue(atr, atr.startsWith("3B888001"));

        type(ic, R.id.et_ic_apdu_input, "00A4040007A0000000030000");
        clickForToast(ic, R.id.btn_ic_send_apdu, app.getString(R.string.str_apdu_response_received));
        // The response to this command must match exactly, digit for digit.
        assertEquals("6F098407A00000000300009000", text(ic, R.id.et_ic_apdu_output));
        type(ic, R.id.et_ic_apdu_input, "0084000008");
        clickForToast(ic, R.id.btn_ic_send_apdu, app.getString(R.string.str_apdu_response_received));
        // The same command is sent twice. Each answer must be 20 hex digits ending in 9000, and
        // the two answers must differ, so an unchanging reply fails.
        String first = text(ic, R.id.et_ic_apdu_output);
        clickForToast(ic, R.id.btn_ic_send_apdu, app.getString(R.string.str_apdu_response_received));
        assertTrue(first.endsWith("9000") && first.length() == 20);
        assertNotEquals(first, text(ic, R.id.et_ic_apdu_output));
        // Input that is not hex is rejected on the screen with the invalid-hex toast.
        type(ic, R.id.et_ic_apdu_input, "ZZ");
        clickForToast(ic, R.id.btn_ic_send_apdu, app.getString(R.string.str_invalid_hex_format));

        ((RadioButton) ic.findViewById(R.id.rb_mobile_id111)).setChecked(true);
        clickForToast(ic, R.id.btn_power_on, app.getString(R.string.str_power_on_complete));
        type(ic, R.id.et_ic_apdu_input, "00A4040007A0000000030000");
        clickForToast(ic, R.id.btn_ic_send_apdu, app.getString(R.string.str_apdu_response_received));

        ((RadioButton) ic.findViewById(R.id.rb_sam_slot)).setChecked(true);
        clickForToast(ic, R.id.btn_power_on, app.getString(R.string.str_power_on_complete));
        // The ATR read from the SAM slot must contain 53414D.
        assertTrue(text(ic, R.id.et_atr).contains("53414D"));

        // Power is switched off before the card is ejected.
        clickForToast(ic, R.id.btn_power_off, "Power Off");
        clickForToast(ic, R.id.btn_ic_eject_card, "Eject Card");
        assertEquals(0, printer.cardPosition());
    }

    @Test
    public void rfCardWritesAndReadsAMifareBlockAndPassesApdus() {
        useUsb();
        RfCardActivity rf = open(RfCardActivity.class);
        clickForToast(rf, R.id.btn_rf_insert_card, "Insert Card");
        clickForToast(rf, R.id.btn_rf_move_contactless, "Move Contactless");
        clickForToast(rf, R.id.btn_rf_power_on, app.getString(R.string.str_power_on_complete));
        // After power-on the UID field must hold at least 8 characters.
        assertTrue(text(rf, R.id.et_rf_uid).length() >= 8);

        // 32 hex digits make one 16-byte block. In this mode the send button reads the block back,
        // and the response must equal the written digits.
        type(rf, R.id.et_rf_block_write, "000102030405060708090A0B0C0D0E0F");
        clickForToast(rf, R.id.btn_block_write, app.getString(R.string.str_write_complete));
        clickForToast(rf, R.id.btn_rf_send_apdu, app.getString(R.string.str_read_complete));
        assertEquals("000102030405060708090A0B0C0D0E0F", text(rf, R.id.tv_rf_response));
        type(rf, R.id.et_rf_block_write, "0102");    // the card takes whole 16-byte blocks only
        clickForToast(rf, R.id.btn_block_write, "Write 실패");

        RadioButton desfire = rf.findViewById(R.id.rb_desfire);    // whole on the 320 dp screen
        Rect shown = new Rect();
        // A true global visible rect whose width equals the view's width means the button is not
        // clipped.
        assertTrue(desfire.getGlobalVisibleRect(shown) && desfire.getWidth() > 0 && shown.width() == desfire.getWidth());
        desfire.performClick();
        // With DESFire chosen, the same send button passes an APDU, and the expected answer is the
        // one the IC test expects for the same command.
        clickForToast(rf, R.id.btn_rf_send_apdu, app.getString(R.string.str_apdu_response_received));
        assertEquals("6F098407A00000000300009000", text(rf, R.id.tv_rf_response));

        clickForToast(rf, R.id.btn_rf_power_off, "Power Off");
        clickForToast(rf, R.id.btn_rf_eject_card, "Eject Card");
        assertEquals(0, printer.cardPosition());
        clickForToast(rf, R.id.btn_rf_power_on, "rc=15");    // MEDIA_ERROR: no card
    }

    @Test
    public void ultralightCWritesAndReadsPagesFromPageFour() {
        useUsb();
        // The chip type is set before the screen opens, so the card the printer presents is an
        // Ultralight C.
        printer.setNextRfChip(CardPrinter.RfChip.ULTRALIGHT_C);
        UltraCActivity uc = open(UltraCActivity.class);
        clickForToast(uc, R.id.btn_uc_insert_card, "Insert Card");
        clickForToast(uc, R.id.btn_uc_move, "Move Contactless");
        clickForToast(uc, R.id.btn_uc_power_on, "Power On");

        type(uc, R.id.et_uc_write, "HELLO");
        // Write and read report in tv_uc_read_result rather than in a toast, so the test waits on
        // that text's prefix.
        click(uc, R.id.btn_uc_write);
        waitUntil(() -> text(uc, R.id.tv_uc_read_result).startsWith("WRITE RESULT"));
        // The result must report 4 pages written for HELLO.
        assertEquals("WRITE RESULT\nOK (4 pages)", text(uc, R.id.tv_uc_read_result));
        click(uc, R.id.btn_uc_read);
        waitUntil(() -> text(uc, R.id.tv_uc_read_result).startsWith("ASCII"));
        // The read shows the text, then all 16 bytes as hex. The 11 bytes after the 5 letters are
        // 00.
        assertEquals("ASCII : HELLO\n\nHEX16 : 48 45 4C 4C 4F 00 00 00 00 00 00 00 00 00 00 00",
                text(uc, R.id.tv_uc_read_result));

        type(uc, R.id.et_uc_write, "ABCDEFGHIJKLMNOPQ");
        // 17 characters is over the 1–16 limit, so the write is refused with that toast.
        clickForToast(uc, R.id.btn_uc_write, app.getString(R.string.str_enter_1_16_chars));
        clickForToast(uc, R.id.btn_uc_power_off, "Power Off");
        clickForToast(uc, R.id.btn_uc_eject_card, "Eject Card");
    }
}
