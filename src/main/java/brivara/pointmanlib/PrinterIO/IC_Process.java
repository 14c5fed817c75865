package brivara.pointmanlib.PrinterIO;

/**
 * IC contact card commands. The card reader takes CCID blocks inside "&ISC" frames, framed as
 * RF_Process frames its "&RSC" ones: 0x05 0x02, the 10-byte CCID header (type, little-endian data
 * length, slot, sequence, three parameter bytes), the data, ETX 0x03 and the BCC (XOR from the
 * CCID type through ETX). Slots: 0 ID-1, 1 mobile, 2 SAM.
 */
public class IC_Process {

    private static final int PC_TO_RDR_ICC_POWER_ON = 0x62;
    private static final int PC_TO_RDR_ICC_POWER_OFF = 0x63;
    private static final int PC_TO_RDR_XFR_BLOCK = 0x6F;

    private static int sequence = 0;

    /**
     * Moves the card to the IC contact station; returns the result code, 0 on OK.
     */
    public static int ContactCard() {
        try {
            CommonIO.SendRecvData(CommonUtils.getCommand("&IMC"), new byte[128], 10000);
        } catch (Exception e) {
            return -1;
        }
        return CommonIO.getResultCode();
    }

    /**
     * Powers the slot's card. Its ATR is left in PrinterErrorMessage (rxlen, rxData) and copied
     * into atr as far as it fits. Returns the result code, 0 on OK.
     */
    public static int IC_PowerOn(int slot, byte[] atr, int timeout) {
        return ICSendRecv(PC_TO_RDR_ICC_POWER_ON, slot, new byte[0], 0, atr, timeout);
    }

    /**
     * Sends a command APDU of len bytes. The response (data, SW1, SW2) is left in
     * PrinterErrorMessage and copied into recv as far as it fits. Returns the result code.
     */
    public static int IC_APDU(int slot, byte[] apdu, int len, byte[] recv, int timeout) {
        return ICSendRecv(PC_TO_RDR_XFR_BLOCK, slot, apdu, len, recv, timeout);
    }

    public static int IC_PowerOff(int slot, int timeout) {
        return ICSendRecv(PC_TO_RDR_ICC_POWER_OFF, slot, new byte[0], 0, null, timeout);
    }

    private static int ICSendRecv(int messageType, int slot, byte[] data, int len, byte[] out, int timeout) {
        byte[] block = new byte[14 + len];
        block[0] = 0x05;
        block[1] = 0x02;
        block[2] = (byte) messageType;
        System.arraycopy(CommonUtils.intToLowHightBytes(len), 0, block, 3, 4);
        block[7] = (byte) slot;
        block[8] = (byte) (sequence++);
        System.arraycopy(data, 0, block, 12, len);
        block[12 + len] = 0x03;
        block[13 + len] = CommonUtils.GetBcc(java.util.Arrays.copyOfRange(block, 2, 13 + len), 11 + len);

        byte[] reply = new byte[300];
        int rlen;
        try {
            rlen = CommonIO.SendRecvData(CommonUtils.getCommandSubType("&ISC", block, block.length), reply, timeout);
        } catch (Exception e) {
            return -1;
        }
        int nRes = CommonIO.getResultCode();
        // Reply: STX 0x02, type, little-endian data length, slot, sequence, status, error, chain,
        // the data, ETX, BCC.
        if (nRes == 0 && rlen >= 11 && reply[0] == 0x02) {
            int dataLen = Math.min((reply[2] & 0xFF) | (reply[3] & 0xFF) << 8, rlen - 11);
            byte[] rx = new byte[dataLen];
            System.arraycopy(reply, 11, rx, 0, dataLen);
            PrinterErrorMessage.setRxdata(dataLen, rx);
            if (out != null) System.arraycopy(rx, 0, out, 0, Math.min(dataLen, out.length));
        } else {
            PrinterErrorMessage.setRxdata(0, null);
        }
        return nRes;
    }
}
