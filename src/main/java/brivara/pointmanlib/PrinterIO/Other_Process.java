/*
 * Builds short command frames for a card printer and sends each with CommonIO.SendRecvData under a
 * fixed 10 second response timeout. Two methods fetch a ready-made frame from
 * CommonUtils.getCommand. The other three fill an array by hand: a 0x1B lead byte, four header
 * bytes, four bytes matching the payload length, the payload, then a closing 0x0D. Every send sits
 * in a try block with an empty catch, so a failed exchange returns 0, or the last stored status
 * code, instead of throwing. LUR also turns its reply into text for the caller through the
 * ReturnValue it is given.
 */
package brivara.pointmanlib.PrinterIO;

import brivara.pointmanlib.usbserial.driver.UsbSerialPort;

/**
 * Other_Process class
 *
 */
@SuppressWarnings("ALL")
public class Other_Process {

    /**
     * Receives into its own 32-byte buffer and returns SendRecvData's result, or 0 when that call
     * throws.
     */
    private static int OtherSendRecv(byte[] sCommand, byte[] respBuffer, int respTimeout) {
        int result = 0;

        byte[] tmpRxData = new byte[32];

        try {
            result = CommonIO.SendRecvData(sCommand, tmpRxData, respTimeout);

        } catch (Exception e) {

        }
        return result;
    }

    //CardReceive from Hopper
    public static int InsertCard(int timeout) {

        //Get CardIn Command
        byte[] rxData = new byte[32];
        byte[] sCommand = CommonUtils.getCommand("!RIP");
        // The exchange's result is dropped. The status reported comes from
        // PrinterErrorMessage.stCode, which holds whatever was last stored there, for example by
        // getErrMessage or SetStatusCode.
        OtherSendRecv(sCommand, rxData, 10000);

        return PrinterErrorMessage.stCode;
    }

    /*
     * EjectCard to Hopper from M Position
     *
     * */
    public static int EjectCardM(REHOption rehOptions) {
        // Eleven bytes: lead byte, four header bytes, bytes 5 to 8 set to 00 00 00 01 to match the
        // single option byte that follows, then the terminator.
        byte[] sCommand = new byte[11];

        int result;
        int respTimeout = 10000;        // 10 seconds

        //EjectCard to Hopper Command
        sCommand[0] = 0x1B;
        sCommand[1] = 0x21;
        sCommand[2] = 0x52;
        sCommand[3] = 0x45;
        sCommand[4] = 0x48;//72	H
        sCommand[5] = 0x00;
        sCommand[6] = 0x00;
        sCommand[7] = 0x00;
        sCommand[8] = 0x01;

        // Enum values run from 0x00 to 0x0C, so the cast never truncates. A null option throws
        // NullPointerException here, before the try block is reached.
        sCommand[9] = (byte) rehOptions.getValue();

        sCommand[10] = 0x0D;

        byte[] reply = new byte[128];

        result = 0;

        try {

            result = CommonIO.SendRecvData(sCommand, reply, respTimeout);

        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Sends the "!REH" eject command.
     * The timeout argument is not used; a fixed 10 second timeout applies.
     */
    public static int EjectCard(int timeout) {

        //Get CardOut Command
        byte[] rxData = new byte[32];
        byte[] sCommand = CommonUtils.getCommand("!REH");

        // As in InsertCard, the send result is discarded in favour of the shared status code.
        OtherSendRecv(sCommand, rxData, 10000);

        return PrinterErrorMessage.stCode;
    }

    public static int RCL() {
        // Same layout as EjectCardM, but the payload byte is fixed at 0x00, so this frame is
        // identical on every call.
        byte[] sCommand = new byte[11];

        int result;
        int respTimeout = 10000;        // 10 seconds

        //RCL Command
        sCommand[0] = 0x1B;
        sCommand[1] = 0x21;
        sCommand[2] = 0x52;
        sCommand[3] = 0x43;
        sCommand[4] = 0x4C;//CL
        sCommand[5] = 0x00;
        sCommand[6] = 0x00;
        sCommand[7] = 0x00;
        sCommand[8] = 0x01;

        sCommand[9] = 0x00;

        sCommand[10] = 0x0D;

        byte[] reply = new byte[128];

        result = 0;

        try {

            result = CommonIO.SendRecvData(sCommand, reply, respTimeout);

        } catch (Exception e) {
        }

        return result;
    }

    /**
     * LUR
     *
     * @return number of bytes received
     */
    public static int LUR(Config_Process.ReturnValue rtVal) {
        // One byte longer than the other hand-built frames because the payload is two bytes, and
        // bytes 5 to 8 read 00 00 00 02 instead of 00 00 00 01.
        byte[] sCommand = new byte[12];

        int result;
        int respTimeout = 10000;        // 10 seconds

        //LUR Command
        sCommand[0] = 0x1B;
        sCommand[1] = 0x2B;

        sCommand[2] = 0x4C;    //L
        sCommand[3] = 0x55;    //U
        sCommand[4] = 0x52;    //R
        sCommand[5] = 0x00;
        sCommand[6] = 0x00;
        sCommand[7] = 0x00;
        sCommand[8] = 0x02;

        sCommand[9] = 0x11;
        sCommand[10] = 0x32;
        sCommand[11] = 0x0D;

        byte[] reply = new byte[128];

        result = 0;

        try {

            result = CommonIO.SendRecvData(sCommand, reply, respTimeout);

            // Only the first result bytes of the 128-byte reply are converted. If SendRecvData
            // throws, this line is skipped, rtVal.strVal keeps its previous value, and 0 is
            // returned.
            String strRX = CommonUtils.Hex2String(reply, result);
            rtVal.strVal = strRX;

        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Each constant's value becomes byte 9 of the EjectCardM frame. The values are not contiguous:
     * 4, 5 and 7 to 9 have no constant.
     */
    public enum REHOption {
        NORMAL_EJECT(0x00),
        FRONT_EJECT(0x01),
        STACKER_EJECT(0x02),
        REJECT(0x03),
        FULL_EJECT(0x06),
        HOPPER_B_EJECT(0x0A),//10
        ANGLE_EJECT(0x0B),//11
        Reclaim_B_EJECT(0x0C);//12

        private int value;

        private REHOption(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static UsbSerialPort sPort = null;

    public static String GetVersion() {

        return "";
    }

    public static String CheckFeeder() {

        return "";
    }

    public static String GetPrinterStatus() {

        return "";
    }

}
