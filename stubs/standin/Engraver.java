/*
 * Stand-in for the engraving machine (USB VID 6645, PID 22336), a device these machines lack. It
 * takes GravureProcess's frames (ESC 'G', command, two zero bytes, parameter, CRC16/BUYPASS high
 * byte first; 5-byte frames have no parameter byte), checks the CRC and keeps the card position,
 * the ribbon tension, the character wheel and what it engraved. It answers in the same layout with the
 * status (0 done, 1 failed) or the sensor bits in byte 5.
 */
package standin;

import java.util.Arrays;
import java.util.TreeMap;

import brivara.pointmanlib.GravureIO.Crc16Util;

public class Engraver implements UsbLink.Device {

    public static final int VENDOR_ID = 6645, PRODUCT_ID = 22336;

    // Card positions and the sensor bits they show: bit 4 card in, bit 1 card at the rear.
    static final int OUT = 0, IN = 0x10, HELD = 0x12, BACK = 0x02;

    private int cardPosition = OUT;
    private int column;
    private int wheel;
    private boolean ribbonTensioned;
    private final TreeMap<Integer, Character> engraved = new TreeMap<>();

    @Override
    public synchronized byte[] fromHost(byte[] frame) {
        int length = frame.length - 2;
        if (length != 5 && length != 6
                || !Arrays.equals(Crc16Util.CRC16_BUYPASS_ALL(frame, length), frame)
                || frame[0] != 0x1B || frame[1] != 'G') {
            return reply(0, 1);
        }
        int command = frame[2];
        return reply(command, execute(command, length == 6 ? frame[5] : 0));
    }

    /** Returns the status byte: 0 done, 1 failed; the sensor bits for 0x0F. */
    private int execute(int command, int parameter) {
        switch (command) {
            case 0x01: cardPosition = OUT; column = 0; wheel = 0; ribbonTensioned = false; return 0;
            case 0x02: cardPosition = IN; column = 0; return 0;
            case 0x03: column++; return 0;
            case 0x04: if (column == 0) return 1; column--; return 0;
            case 0x05: cardPosition = OUT; return 0;
            case 0x06: cardPosition = BACK; return 0;
            case 0x07: cardPosition = HELD; return 0;
            case 0x08: ribbonTensioned = true; return 0;
            case 0x09: return ribbonTensioned ? 0 : 1;
            case 0x0A: if (parameter < 0 || parameter > 9) return 1; wheel = parameter; return 0;
            case 0x0B: wheel = 0; return 0;
            case 0x0C: case 0x0D: return 0;
            case 0x0E:
                // The hammer strikes through the ribbon and returns: the wheel's digit is engraved.
                if (!ribbonTensioned) return 1;
                engraved.put(column, (char) ('0' + wheel));
                return 0;
            case 0x0F: return cardPosition;
            default: return 1;
        }
    }

    private static byte[] reply(int command, int status) {
        byte[] head = { 0x1B, 'G', (byte) command, 0x00, 0x00, (byte) status };
        return Crc16Util.CRC16_BUYPASS_ALL(head, head.length);
    }

    /** What the card carries, a space where a column was stepped over. */
    public synchronized String engravedText() {
        StringBuilder text = new StringBuilder();
        if (engraved.isEmpty()) return "";
        for (int c = 0; c <= engraved.lastKey(); c++) {
            text.append(engraved.getOrDefault(c, ' '));
        }
        return text.toString();
    }
}
