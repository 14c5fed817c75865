package brivara.pointmanlib.PrinterIO;

import java.io.ByteArrayOutputStream;

/**
 * Magnetic stripe encoder commands. Track bit mask: 1 = track 1, 2 = track 2, 4 = track 3.
 * Coercivity: 1 LoCo, 2 HiCo.
 */
public class MS_Process {

    /**
     * Tracks 1 to 3 as the last decode read them.
     */
    static byte[][] trackData = { null, new byte[0], new byte[0], new byte[0] };

    /**
     * Writes the tracks of the mask; a null track of the mask is written empty. rValue, when
     * given, receives the result code as text. Returns the result code, 0 on OK.
     */
    public static int EncodeMSdata(int coercivity, int tracks, byte[] track1, byte[] track2, byte[] track3,
                                   Config_Process.ReturnValue rValue) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(tracks);
        for (byte[] track : new byte[][] { track1, track2, track3 }) {
            int length = (track == null) ? 0 : track.length;
            data.write(length);
            if (length > 0) data.write(track, 0, length);
        }
        int nRes = MSSendRecv(CommonUtils.getCommandSubTypeMS("&MSE", data.toByteArray(), new byte[] { (byte) coercivity }), null);
        if (rValue != null) rValue.strVal = String.valueOf(nRes);
        return nRes;
    }

    /**
     * Reads the tracks of the mask into GetTrackData; returns the result code, 0 on OK.
     */
    public static int DecodeMSdata(int coercivity, int tracks) {
        byte[] reply = new byte[1024];
        int nRes = MSSendRecv(CommonUtils.getCommandSubTypeMS("&MSD", new byte[] { (byte) tracks }, new byte[] { (byte) coercivity }), reply);
        if (nRes == 0) {
            // Reply: for each of tracks 1 to 3, a length byte and that many bytes.
            int pos = 0;
            for (int i = 1; i <= 3; i++) {
                int length = reply[pos++] & 0xFF;
                trackData[i] = new byte[length];
                System.arraycopy(reply, pos, trackData[i], 0, length);
                pos += length;
            }
        }
        return nRes;
    }

    public static byte[] GetTrackData(int track) {
        return trackData[track];
    }

    public static int GetTrackDataLen(int track) {
        return trackData[track].length;
    }

    private static int MSSendRecv(byte[] sCommand, byte[] reply) {
        try {
            CommonIO.SendRecvData(sCommand, reply == null ? new byte[128] : reply, 10000);
        } catch (Exception e) {
            return -1;
        }
        return CommonIO.getResultCode();
    }
}
