/*
 * Sends firmware download commands to the printer through CommonIO.SendRecvData. sendDFWCmds and
 * sendDFWCmdu read a whole image, from an app asset or from a content Uri, and wrap it in one
 * frame: five command bytes, a four-byte big-endian length, a one-byte checksum, the image, and
 * 0x0D at the end. The other methods send fixed frames with no image, ten bytes long except for
 * the eleven-byte DFR frame. Each method writes the decoded reply into the caller's
 * ReturnValue.strVal, except sendDFSCmd, which stores the raw hex text. Each returns the reply
 * byte count when nothing throws.
 */
package brivara.pointmanlib.PrinterIO;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

//Firmware download command support class
public class FirmwareDown  {

    //DFW
    public static int sendDFWCmds(Config_Process.ReturnValue rValue, Context context, String filePath) {
    	// Returns the reply byte count, or -1 when the reply cannot be decoded. It stays 0 when
    	// opening or reading the asset throws, and strVal is then left untouched.
    	int nRet = 0;
        InputStream is = null;
        try {
        	byte[] cmds;
            is = context.getAssets().open(filePath);
            // The image size is taken from available(), and a single read call fills the buffer.
            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);

            int sumcheck;
            int i;
            byte byteSum = 0;
            for(i = 0; i < size; i++)
            {
                // byteSum is a byte, so the sum wraps modulo 256: bytes 0x80 and 0x90 add to 0x110
                // and leave 0x10.
                byteSum += buffer[i];
            }
            // Widening keeps the sign, so a sum of 0xFF is logged as -1 but is written back into
            // the frame as the byte 0xFF.
            sumcheck = byteSum;
            Log.e("checksum", "checksum =" + sumcheck);

            // Five command bytes, four length bytes, one checksum byte, the image and one closing
            // byte, so a 300-byte image gives a 311-byte frame.
            int nCLength = buffer.length + 1 + 1 + 4 + 5;

            cmds = new byte[nCLength];

            cmds[0] = 0x1b;
            cmds[1] = 0x21;
            cmds[2] = 0x44;
            cmds[3] = 0x46;
            cmds[4] = 0x57;

            // payload length plus checksum byte, big-endian
            int nLength = buffer.length + 1;
            // For a 300-byte image, nLength is 301, written as 00 00 01 2D.
            cmds[5] = (byte)(nLength >> 24 & 0xff);
            cmds[6] = (byte)(nLength >> 16 & 0xff);
            cmds[7] = (byte)(nLength >>  8 & 0xff);
            cmds[8] = (byte)(nLength & 0xff);
            cmds[9] = (byte)sumcheck;

            // The image starts at index 10, after the command, length and checksum bytes, and ends
            // one byte before the last slot.
            System.arraycopy(buffer, 0, cmds, 5 + 4 + 1, buffer.length);

            // These indices are the last five image bytes when the image has at least five bytes;
            // a shorter image logs header bytes instead.
            Log.e("Last-5 Value of Command", "" + cmds[nCLength - 6]);
            Log.e("Last-4 Value of Command", "" + cmds[nCLength - 5]);
            Log.e("Last-3 Value of Command", "" + cmds[nCLength - 4]);
            Log.e("Last-2 Value of Command", "" + cmds[nCLength - 3]);
            Log.e("Last-1 Value of Command", "" + cmds[nCLength - 2]);

            Log.e("Last Value of Command", "" + cmds[nCLength - 1]);

            // The last slot is still zero after the copy, so writing 0x0D here does not overwrite
            // image data.
            cmds[nCLength - 1] = 0x0D;

            Log.e("Last Command after add 0x0D", "" + cmds[nCLength - 1]);

            byte[] resp = new byte[128];
            // The whole frame goes out in one exchange with a 10-second timeout, and the reply is
            // read into 128 bytes.
            nRet = CommonIO.SendRecvData(cmds, resp, 10000);
            String resultText = CommonUtils.Hex2String(resp, nRet);
            Log.e("DFW Send Complete", resultText);

            // The whole reply is decoded. Only NumberFormatException (then -1 is returned) and
            // IOException are caught, so any other runtime exception reaches the caller.
            rValue.strVal = CommonUtils.hex2decimal(resultText.substring(0, nRet*2)).toString();

        } catch (NumberFormatException e) {
            e.printStackTrace();
            nRet = -1;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally covers the success path, the caught exceptions and any runtime
            // exception passed on to the caller.
            try { if (is != null) is.close(); } catch (IOException ignored) {}
        }

        return nRet;
    }

    //DFW
    public static int sendDFWCmdu(Config_Process.ReturnValue rValue, Context context, Uri filePath)
    {
        // Same result rules as sendDFWCmds: the byte count, -1 when the reply cannot be decoded,
        // and 0 with strVal untouched when opening or reading the Uri throws.
        int nRet = 0;
        InputStream is = null;


        try {

            byte[] cmds;
            is = context.getContentResolver().openInputStream(filePath);
            // The stream is read to its end: available() may report only part of it, or nothing.
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = is.read(chunk)) > 0; )
                content.write(chunk, 0, n);
            byte[] buffer = content.toByteArray();
            int size = buffer.length;

            int sumcheck;
            int i;
            // Same wrapping one-byte checksum as in sendDFWCmds.
            byte byteSum = 0;
            for(i = 0; i < size; i++)
            {
                byteSum += buffer[i];
            }
            sumcheck = byteSum;
            Log.e("checksum", "checksum =" + sumcheck);

            // From here on, the frame is built and sent exactly as in sendDFWCmds.
            int nCLength = buffer.length + 1 + 1 + 4 + 5;

            cmds = new byte[nCLength];

            cmds[0] = 0x1b;
            cmds[1] = 0x21;
            cmds[2] = 0x44;
            cmds[3] = 0x46;
            cmds[4] = 0x57;

            // payload length plus checksum byte, big-endian
            int nLength = buffer.length + 1;
            cmds[5] = (byte)(nLength >> 24 & 0xff);
            cmds[6] = (byte)(nLength >> 16 & 0xff);
            cmds[7] = (byte)(nLength >>  8 & 0xff);
            cmds[8] = (byte)(nLength & 0xff);
            cmds[9] = (byte)sumcheck;

            System.arraycopy(buffer, 0, cmds, 5 + 4 + 1, buffer.length);

            Log.e("Last-5 Value of Command", "" + cmds[nCLength - 6]);
            Log.e("Last-4 Value of Command", "" + cmds[nCLength - 5]);
            Log.e("Last-3 Value of Command", "" + cmds[nCLength - 4]);
            Log.e("Last-2 Value of Command", "" + cmds[nCLength - 3]);
            Log.e("Last-1 Value of Command", "" + cmds[nCLength - 2]);

            Log.e("Last Value of Command", "" + cmds[nCLength - 1]);

            cmds[nCLength - 1] = 0x0D;

            Log.e("Last Command after add 0x0D", "" + cmds[nCLength - 1]);

            byte[] resp = new byte[128];
            nRet = CommonIO.SendRecvData(cmds, resp, 10000);
            String resultText = CommonUtils.Hex2String(resp, nRet);
            Log.e("DFW Send Complete", resultText);

            // All nRet bytes are decoded. A NumberFormatException returns -1, while other runtime
            // exceptions are not caught here and reach the caller.
            rValue.strVal = CommonUtils.hex2decimal(resultText.substring(0, nRet*2)).toString();


        } catch (NumberFormatException e) {
            e.printStackTrace();
            nRet = -1;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try { if (is != null) is.close(); } catch (IOException ignored) {}
        }

        return nRet;
    }

    //DFS
    public static int sendDFSCmd(Config_Process.ReturnValue rValue) {
        // Ten-byte frame in which the four bytes that carry the length in a DFW frame are all
        // zero, so nothing follows the command but the closing byte.
        byte[] cmds = new byte[10];
        byte[] resp = new byte[128];
        cmds[0] = 0x1b;
        cmds[1] = 0x21;
        cmds[2] = 0x44;
        cmds[3] = 0x46;
        cmds[4] = 0x53;
        cmds[5] = 0x00;
        cmds[6] = 0x00;
        cmds[7] = 0x00;
        cmds[8] = 0x00;
        cmds[9] = 0x0D;

        int nRet = 0;
        try
        {
            nRet = CommonIO.SendRecvData(cmds, resp, 10000);
            String strResult = CommonUtils.Hex2String(resp, nRet);
            // The decoded value is not kept; if decoding throws, strVal below is left unchanged and
            // -1 is returned.
            CommonUtils.hex2decimal(strResult.substring(0, nRet*2));

            // Unlike the other commands, strVal keeps the raw hex text of the reply rather than
            // the converted number.
            rValue.strVal = strResult;

        }
        catch (Exception ex)
        {
            // Any exception, including a failed exchange, returns -1.
            nRet = -1;
        }

        return nRet;
    }

    //DFE
    public static int sendDFECmd(Config_Process.ReturnValue rValue) {
        // The DFE, DFD and DFV frames differ from the DFS frame only in the fifth byte.
        byte[] cmds = new byte[10];
        byte[] resp = new byte[128];
        cmds[0] = 0x1b;
        cmds[1] = 0x21;
        cmds[2] = 0x44;
        cmds[3] = 0x46;
        cmds[4] = 0x45;
        cmds[5] = 0x00;
        cmds[6] = 0x00;
        cmds[7] = 0x00;
        cmds[8] = 0x00;
        cmds[9] = 0x0D;

        int nRet = 0;
        try
        {
            nRet = CommonIO.SendRecvData(cmds, resp, 10000);
            // Any exception returns -1, and strVal keeps its previous value.
            rValue.strVal = CommonUtils.hex2decimal(CommonUtils.Hex2String(resp, nRet).substring(0, nRet*2)).toString();
        }
        catch (Exception ex)
        { nRet = -1; }

        return nRet;
    }
    
    //DFD
    public static int sendDFDCmd(Config_Process.ReturnValue rValue) {
        byte[] cmds = new byte[10];
        byte[] resp = new byte[128];
        cmds[0] = 0x1b;
        cmds[1] = 0x21;
        cmds[2] = 0x44;
        cmds[3] = 0x46;
        cmds[4] = 0x44;
        cmds[5] = 0x00;
        cmds[6] = 0x00;
        cmds[7] = 0x00;
        cmds[8] = 0x00;
        cmds[9] = 0x0D;

        int nRet = 0;
        try
        {
            // The reply's hex text is converted; any failure returns -1 and leaves strVal
            // unchanged.
            nRet = CommonIO.SendRecvData(cmds, resp, 10000);
            rValue.strVal = CommonUtils.hex2decimal(CommonUtils.Hex2String(resp, nRet).substring(0, nRet*2)).toString();
        }
        catch (Exception ex)
        { nRet = -1; }

        return nRet;
    }

    //DFV
    public static int sendDFVCmd(Config_Process.ReturnValue rValue) {
        byte[] cmds = new byte[10];
        byte[] resp = new byte[128];
        cmds[0] = 0x1b;
        cmds[1] = 0x21;
        cmds[2] = 0x44;
        cmds[3] = 0x46;
        cmds[4] = 0x56;
        cmds[5] = 0x00;
        cmds[6] = 0x00;
        cmds[7] = 0x00;
        cmds[8] = 0x00;
        cmds[9] = 0x0D;

        int nRet = 0;
        try
        {
            // Same send-and-convert sequence as in sendDFECmd and sendDFDCmd.
            nRet = CommonIO.SendRecvData(cmds, resp, 10000);
            rValue.strVal = CommonUtils.hex2decimal(CommonUtils.Hex2String(resp, nRet).substring(0, nRet*2)).toString();
        }
        catch (Exception ex)
        { nRet = -1; }

        return nRet;
    }

    //DFR
    public static int sendDFRCmd(Config_Process.ReturnValue rValue) {
        // Eleven bytes: bytes 8 and 9 carry the device and HW pin values, so the closing 0x0D
        // moves to index 10.
        byte[] cmds = new byte[11];
        byte[] resp = new byte[128];
        cmds[0] = 0x1b;
        cmds[1] = 0x21;
        cmds[2] = 0x44;
        cmds[3] = 0x46;
        cmds[4] = 0x52;
        cmds[5] = 0x00;
        cmds[6] = 0x00;
        cmds[7] = 0x00;
        cmds[8] = 0x01;//device
        cmds[9] = 0x00;//HW pin
        cmds[10] = 0x0D;

        int nRet = 0;
        try
        {
            nRet = CommonIO.SendRecvData(cmds, resp, 10000);
            // Decoded like the other fixed commands, with -1 on any exception.
            rValue.strVal = CommonUtils.hex2decimal(CommonUtils.Hex2String(resp, nRet).substring(0, nRet*2)).toString();
        }
        catch (Exception ex)
        { nRet = -1; }

        return nRet;
    }
}
