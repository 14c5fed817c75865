package brivara.pointmanlib.PrinterIO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Print job commands: one card print, print job status, job cancel and card eject. It extends
 * Other_Process so that the eject options stay the one REHOption enum.
 */
public class Print_Process extends Other_Process {

    /**
     * Where the printed card goes; the codes are those of the eject frame.
     */
    public enum CardEjectOption {
        FRONT_EJECT(0x01);

        private final int value;

        CardEjectOption(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Where a cancelled job's card goes.
     */
    public enum CPJEjectOption {
        IN_PRINTER(0x00);

        private final int value;

        CPJEjectOption(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Ejects the card with the given option; returns the result code, 0 on OK.
     */
    public static int sendREHCmd(REHOption rehOption) {
        EjectCardM(rehOption);
        return CommonIO.getResultCode();
    }

    /**
     * Asks the print job status. The reply payload lands in reply: byte 0 the printer status (0 idle
     * or done, 1 printing, 0xFF error), byte 1 the current or last job number, byte 2 the job's
     * error code. Returns the result code.
     */
    public static int sendPJSCmd(byte[] reply) {
        try {
            CommonIO.SendRecvData(CommonUtils.getCommand("!PJS"), reply, 10000);
        } catch (IOException e) {
            return -1;
        }
        return CommonIO.getResultCode();
    }

    /**
     * Cancels a print job; returns the reply length, with the outcome in PrinterErrorMessage.
     */
    public static int sendCPJCmd(int jobNo, CPJEjectOption cpjEjectOption) {
        byte[] request = { (byte) jobNo, (byte) cpjEjectOption.getValue() };
        byte[] reply = new byte[128];
        try {
            return CommonIO.SendRecvData(CommonUtils.getCommandSubType("!CPJ", request, request.length), reply, 10000);
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Sends one card: the JPEG planes (null for an absent plane), each as a 4-byte big-endian
     * length and its bytes, after a header of flags, ribbon id, eject option, scramble and quality
     * bytes. Returns 0 when the printer took the job, else the result code.
     */
    public static int sendOnePrtCmd(byte[] frontColor, byte[] frontBlack, byte[] frontAll,
                                    byte[] backColor, byte[] backBlack, byte[] backAll,
                                    byte[] frontOverlay, byte[] backOverlay,
                                    boolean mono1Bit, boolean backMono1Bit, boolean duplex, boolean isMono,
                                    int ribbonId, CardEjectOption cardEjectOption,
                                    int scramble1, int scramble2, int scramble3, int quality) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int flags = (mono1Bit ? 0x01 : 0) | (backMono1Bit ? 0x02 : 0) | (duplex ? 0x04 : 0) | (isMono ? 0x08 : 0);
        data.write(flags);
        data.write(ribbonId);
        data.write(cardEjectOption.getValue());
        data.write(scramble1);
        data.write(scramble2);
        data.write(scramble3);
        data.write(quality);
        for (byte[] plane : new byte[][] { frontColor, frontBlack, frontAll, backColor, backBlack, backAll,
                frontOverlay, backOverlay }) {
            int length = (plane == null) ? 0 : plane.length;
            data.write(ByteBuffer.allocate(4).putInt(length).array(), 0, 4);
            if (length > 0) data.write(plane, 0, length);
        }
        byte[] payload = data.toByteArray();
        byte[] reply = new byte[128];
        try {
            CommonIO.SendRecvData(CommonUtils.getCommandSubType("!PRT", payload, payload.length), reply, 10000);
        } catch (IOException e) {
            return -1;
        }
        return CommonIO.getResultCode();
    }
}
