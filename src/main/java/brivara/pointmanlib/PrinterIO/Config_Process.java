/*
 * Sends configuration and status commands to the printer through CommonIO.SendRecvData and hands
 * the replies back as text or as decoded numbers. The send...Cmd methods write their ten-byte
 * frames by hand into local buffers, while the other methods build frames through
 * CommonUtils.getCommand, getCommandSubType or getCommandIntValue. Several methods leave their
 * reply in one of two static buffers, pTempRst or pTmprsp, with the byte count in nTempRst or
 * nTmprsp. GetData decodes those buffers later, so it only ever sees the latest reply. Results
 * return through a ReturnValue holder plus an int status, and the getCommand-based methods return
 * -1 when they catch an exception.
 */
package brivara.pointmanlib.PrinterIO;

import java.util.Arrays;
import java.util.List;

// Configuration command support class
public class Config_Process {

    public static String strGCV = "", strVersion = "", strSerialNum = "", strRibKind = "", strRibType = "",
            strMac = "";
    /**
     * Reply buffer shared by setCRS, getGRS, setSRS, setSCV and setSCF(int). Each call overwrites
     * it and nTempRst, and GetData("CRS"/"GRS") decodes whatever the latest of them left.
     */
    static byte[] pTempRst = new byte[128];
    static int nTempRst = 0;

    /**
     * Reply buffer for the other get commands. Every call that uses it replaces its contents and
     * nTmprsp; GetData("GMA"/"GCV") decodes it.
     */
    static byte[] pTmprsp = new byte[100];
    static int nTmprsp = 0;

    String strResult = "";
    /**
     * These holders are reused across getStatus calls; each call clears them first, so a step that
     * throws reports null.
     */
    static ReturnValue rValRibbon = new ReturnValue();
    static ReturnValue rValFeeder = new ReturnValue();
    static ReturnValue rValStatus = new ReturnValue();

    /**
     * Out-parameter holder: the command methods write their decoded or raw reply text into strVal
     * and report status through their own int return value.
     */
    public static class ReturnValue {
        public int retVal;
        public String strVal;
    }

    // CSS
    public static int sendCSSCmd(ReturnValue rValue) {
        // Ten-byte frame: five command bytes, four zero bytes, then 13 as the last byte. The other
        // send...Cmd methods use the same layout with different command bytes.
        byte[] cmds = new byte[10];
        byte[] pStatus = new byte[128];
        cmds[0] = 27;
        cmds[1] = 33;
        cmds[2] = 67;
        cmds[3] = 83;
        cmds[4] = 83;
        cmds[5] = 0;
        cmds[6] = 0;
        cmds[7] = 0;
        cmds[8] = 0;
        cmds[9] = 13;

        int nRes = 0;
        try {
            // The reply in pStatus is never read; only the result code that CommonIO keeps for the
            // exchange is reported.
            nRes = CommonIO.SendRecvData(cmds, pStatus, 10000);

            rValue.strVal = String.valueOf(CommonIO.getResultCode());
        } catch (Exception ex) {
        }
        // This is read even when the exchange threw, so the caller gets whatever code CommonIO
        // last recorded, while strVal keeps its earlier value.
        return CommonIO.getResultCode();
    }

    // CFS
    public static int sendCFSCmd(ReturnValue rValue) {
        byte[] cmds = new byte[10];
        byte[] pFeeder = new byte[128];
        cmds[0] = 27;
        cmds[1] = 33;
        cmds[2] = 67;
        cmds[3] = 70;
        cmds[4] = 83;
        cmds[5] = 0;
        cmds[6] = 0;
        cmds[7] = 0;
        cmds[8] = 0;
        cmds[9] = 13;
        byte[] pTmp;
        int nRes = 0;
        try {
            pTmp = new byte[128];
            nRes = CommonIO.SendRecvData(cmds, pFeeder, 10000);
            // Only the first reply byte is copied into a zero-filled scratch buffer, so
            // Hex2String(pTmp, 1) sees just that byte and the rest of the reply is ignored.
            System.arraycopy(pFeeder, 0, pTmp, 0, 1);

            rValue.strVal = CommonUtils.hex2decimal(CommonUtils.Hex2String(pTmp, 1)).toString();
        } catch (Exception ex) {
        }
        // Returns the reply byte count from SendRecvData, or 0 if SendRecvData threw before nRes
        // was assigned.
        return nRes;
    }

    // GPC
    public static int sendGPCCmd(ReturnValue rValue) {
        byte[] cmds = new byte[10];
        byte[] pPrtcnt = new byte[128];
        cmds[0] = 27;
        cmds[1] = 33;
        cmds[2] = 71;
        cmds[3] = 80;
        cmds[4] = 67;
        cmds[5] = 0;
        cmds[6] = 0;
        cmds[7] = 0;
        cmds[8] = 0;
        cmds[9] = 13;

        int nRes = 0;
        try {
            nRes = CommonIO.SendRecvData(cmds, pPrtcnt, 10000);

            // The first two characters of the reply text are dropped before conversion. With a
            // three-byte reply, nRes * 2 = 6, so characters 2 through 5 are converted. A zero-byte
            // reply makes substring(2, 0) throw; the exception is swallowed and strVal is left
            // unchanged.
            rValue.strVal = CommonUtils.hex2decimal(CommonUtils.Hex2String(pPrtcnt, nRes).substring(2, nRes * 2))
                    .toString();
        } catch (Exception ex) {
        }
        return CommonIO.getResultCode();
    }

    // CRC
    public static int sendCRCCmd(ReturnValue rValue) {
        byte[] cmds = new byte[10];
        byte[] pRibbon = new byte[128];
        cmds[0] = 27;
        cmds[1] = 33;
        cmds[2] = 67;
        cmds[3] = 82;
        cmds[4] = 67;
        cmds[5] = 0;
        cmds[6] = 0;
        cmds[7] = 0;
        cmds[8] = 0;
        cmds[9] = 13;

        int nRes = 0;
        try {
            nRes = CommonIO.SendRecvData(cmds, pRibbon, 10000);

            // Unlike sendGPCCmd, the whole reply text from character 0 up to nRes * 2 is
            // converted.
            rValue.strVal = CommonUtils.hex2decimal(CommonUtils.Hex2String(pRibbon, nRes).substring(0, nRes * 2))
                    .toString();
        } catch (Exception ex) {
        }
        return nRes;
    }

    // Status
    public static int getStatus(List<String> pStatus) {

        int Res = -1;
        rValStatus.strVal = rValFeeder.strVal = rValRibbon.strVal = null;
        // The three queries always run in this order, whatever each one returns; only the CRC
        // call's byte count becomes the method's return value.
        sendCSSCmd(rValStatus);
        sendCFSCmd(rValFeeder);
        Res = sendCRCCmd(rValRibbon);
        // A given list is cleared and refilled with exactly three entries, in the order status,
        // feeder, ribbon. A null list still sends all three commands.
        if (pStatus != null) {
            pStatus.clear();
            pStatus.add(rValStatus.strVal);
            pStatus.add(rValFeeder.strVal);
            pStatus.add(rValRibbon.strVal);
        }
        return Res;
    }

    public static int setCRS() {
        int nRes = -1;
        try {
            Arrays.fill(pTmprsp, (byte) 0);
            nTempRst = CommonIO.SendRecvData(CommonUtils.getCommand("&SRS"), pTempRst, 4000);
            // Success means only that SendRecvData did not throw; neither the reply nor the result
            // code is checked, so 0 does not confirm that the printer accepted the command.
            nRes = 0;
        } catch (Exception ex) {
            nRes = -1;
        }
        return nRes;
    }

    public static int setSCF(String sFeeder) {
        int nRes = -1;
        try {
            // Zeroing first makes bytes past the new reply read as zero instead of holding an
            // older reply.
            Arrays.fill(pTmprsp, (byte) 0);

            // "2" selects the second feeder (0x32), anything else the first (0x31). The reply is
            // left in pTmprsp.
            CommonIO.SendRecvData(CommonUtils.getCommandSubType("!SCF", (new byte[] { (byte) ("2".equals(sFeeder) ? 0x32 : 0x31) }), 1), pTmprsp,
                    4000);
            // As in setCRS, 0 only means the exchange did not throw; this call does not update
            // nTmprsp.
            nRes = 0;
        } catch (Exception ex) {
            nRes = -1;
        }
        return nRes;
    }

    public static int getGVT(ReturnValue rValue) {

        int nRes = -1;
        try {
            Arrays.fill(pTmprsp, (byte) 0);
            nTmprsp = CommonIO.SendRecvData(CommonUtils.getCommand("!GVT"), pTmprsp, 4000);
             // The reply becomes hex text over exactly nTmprsp bytes.
             rValue.strVal = CommonUtils.Hex2String(pTmprsp, nTmprsp);

            // The status comes from PrinterErrorMessage.stCode, unlike most methods here, which
            // read CommonIO.getResultCode.
            nRes =PrinterErrorMessage.stCode;
        } catch (Exception ex) {
            nRes = -1;
        }
        return nRes;
    }

    public static int getGPS(ReturnValue rValue) {

        int nRes = -1;
        try {
            // Only the reply's bytes are decoded, with the default charset.
            Arrays.fill(pTmprsp, (byte) 0);
            nTmprsp = CommonIO.SendRecvData(CommonUtils.getCommand("!GPS"), pTmprsp, 4000);
            rValue.strVal = new String(pTmprsp, 0, nTmprsp);
            nRes =PrinterErrorMessage.stCode;
        } catch (Exception ex) {
            nRes = -1;
        }
        return nRes;
    }

    public static int getGMA(ReturnValue rValue) {

        int nRes = -1;
        try {

            nTmprsp = CommonIO.SendRecvData(CommonUtils.getCommand("!GMA"), pTmprsp, 4000);
 // Hex2String runs six times on the same bytes, and the two-character slices are joined with
 // colons. If the text is A1B2C3D4E5F6, the result is A1:B2:C3:D4:E5:F6. substring(10) takes
 // everything left, so extra bytes land in the last group. A reply of fewer than five bytes makes
 // substring throw, and the method returns -1.
 rValue.strVal = CommonUtils.Hex2String(pTmprsp, nTmprsp).substring(0, 2) + ":" +
                CommonUtils.Hex2String(pTmprsp, nTmprsp).substring(2, 4) + ":" +
                CommonUtils.Hex2String(pTmprsp, nTmprsp).substring(4, 6) + ":" +
                CommonUtils.Hex2String(pTmprsp, nTmprsp).substring(6, 8) + ":" +
                CommonUtils.Hex2String(pTmprsp, nTmprsp).substring(8, 10) + ":" +
                CommonUtils.Hex2String(pTmprsp, nTmprsp).substring(10);

            nRes = CommonIO.getResultCode();
        } catch (Exception ex) {
            nRes = -1;
        }
        return nRes;
    }

    public static int getCRS(ReturnValue rValue) {
        int nRes = -1;
        try {
            nTmprsp = CommonIO.SendRecvData(CommonUtils.getCommand("!CRS"), pTmprsp, 4000);
            // The reply is kept in pTmprsp and nTmprsp, and strVal gets its full hex text.
            rValue.strVal = CommonUtils.Hex2String(pTmprsp, nTmprsp);
            nRes =  CommonIO.getResultCode();
        } catch (Exception ex) {
                 nRes = -1;
        }
        return nRes;
    }

    public static int getCSS() {
        int nRes = -1;
        try {
            // Only the result code is returned; the reply stays in pTmprsp and nTmprsp, where the
            // next call that uses that buffer replaces it.
            nTmprsp = CommonIO.SendRecvData(CommonUtils.getCommand("!CSS"), pTmprsp, 4000);
            nRes = CommonIO.getResultCode();
        } catch (Exception ex) {
        }
        return nRes;
    }

    public static int getGCV(String strGcv, ReturnValue rValue) {
        int nRes = -1;
        byte[] request = new byte[2];
        try {
            // Names are compared by their text; an unlisted name queries 0x18.
            if ("RIBSYNC".equals(strGcv))
                request[0] = 0x21;
            else if ("TPH".equals(strGcv))
                request[0] = 0x0a;
            else if ("PXS".equals(strGcv))
                request[0] = 0x19;
            else if ("PXE".equals(strGcv))
                request[0] = 0x1a;
            else if ("PYO".equals(strGcv))
                request[0] = 0x1b;
            else if ("YELLOW".equals(strGcv))
                request[0] = 0x0F;
            else if ("MAGENTA".equals(strGcv))
                request[0] = 0x10;
            else if ("CYAN".equals(strGcv))
                request[0] = 0x11;
            else if ("KDYE".equals(strGcv))
                request[0] = 0x12;
            else if ("OVER".equals(strGcv))
                request[0] = 0x14;
            else if ("MONO".equals(strGcv))
                request[0] = 0x13;
            else if ("PINT".equals(strGcv))
                request[0] = 0x1c;
            else if ("EJECTANGLE".equals(strGcv))
                request[0] = 0x55;
            else if ("INTENY".equals(strGcv))
                request[0] = 0x48;
            else if ("INTENM".equals(strGcv))
                request[0] = 0x49;
            else if ("INTENC".equals(strGcv))
                request[0] = 0x4a;
            else if ("INTENK".equals(strGcv))
                request[0] = 0x4b;
            else if ("INTENB".equals(strGcv))
                request[0] = 0x4c;
            else if ("INTENO".equals(strGcv))
                request[0] = 0x4d;
            else if ("Xstart".equals(strGcv))
                request[0] = 0x3D;
            else if ("Xend".equals(strGcv))
                request[0] = 0x3E;
            else
                request[0] = 0x18;
            Arrays.fill(pTmprsp, (byte) 0);
            // The chosen setting byte is sent as a one-byte subtype of the GCV command.
            nTmprsp = CommonIO.SendRecvData(CommonUtils.getCommandSubType("!GCV", request, 1), pTmprsp, 4000);
             // As in sendGPCCmd, the first two characters are dropped, so a four-byte reply
             // converts characters 2 through 7. An empty reply makes substring throw into the
             // handlers below.
             rValue.strVal = CommonUtils.hex2decimal(CommonUtils.Hex2String(pTmprsp, nTmprsp).substring(2, nTmprsp * 2)).toString();
             
            nRes = CommonIO.getResultCode();
        } catch (NumberFormatException ex)
        {
            // Both handlers do the same thing: print the trace and return -1, leaving strVal as it
            // was before the call.
            nRes = -1;
            ex.printStackTrace();
        } catch (Exception ex) {
            nRes = -1;
            ex.printStackTrace();
        }
        return nRes;
    }

    public static int getGRS(ReturnValue rValue) {

        int nRes = -1;
        try {

            // Filling pTempRst here is what lets GetData("GRS") decode this reply again
            // afterwards.
            nTempRst =CommonIO.SendRecvData(CommonUtils.getCommand("!GRS"), pTempRst, 4000);
            rValue.strVal =CommonUtils.Hex2String(pTempRst, nTempRst);
            nRes = CommonIO.getResultCode();

        } catch (Exception ex) {
            nRes = -1;

        }
        return nRes;
    }

    public static int setSRS() {

        int nRes = -1;
        try {
            // An exception leaves nRes at its initial -1.
            nTempRst = CommonIO.SendRecvData(CommonUtils.getCommand("!SRS"), pTempRst, 4000);
            nRes = CommonIO.getResultCode();
        } catch (Exception ex) {
        }

        return nRes;
    }

    public static int setSCV(String strConfig, int nVal) {

        int nRes = -1;
        byte[] request = new byte[2];
        try {
            // Compared by text, as in getGCV; the ribbon setting is named "RIBON" here. An unlisted
            // name writes nothing and returns -1.
            if ("RIBON".equals(strConfig))
                request[0] = 0x21;
            else if ("TPH".equals(strConfig))
                request[0] = 0x0a;
            else if ("PXS".equals(strConfig))
                request[0] = 0x19;
            else if ("PXE".equals(strConfig))
                request[0] = 0x1a;
            else if ("PYO".equals(strConfig))
                request[0] = 0x1b;
            else if ("PINT".equals(strConfig))
                request[0] = 0x1c;
            else if ("YELLOW".equals(strConfig))
                request[0] = 0x0F;
            else if ("MAGENTA".equals(strConfig))
                request[0] = 0x10;
            else if ("CYAN".equals(strConfig))
                request[0] = 0x11;
            else if ("KDYE".equals(strConfig))
                request[0] = 0x12;
            else if ("OVER".equals(strConfig))
                request[0] = 0x14;
            else if ("MONO".equals(strConfig))
                request[0] = 0x13;
            else if ("EJECTANGLE".equals(strConfig))
                request[0] = 0x55;
            else if ("INTENY".equals(strConfig))
                request[0] = 0x48;
            else if ("INTENM".equals(strConfig))
                request[0] = 0x49;
            else if ("INTENC".equals(strConfig))
                request[0] = 0x4a;
            else if ("INTENK".equals(strConfig))
                request[0] = 0x4b;
            else if ("INTENB".equals(strConfig))
                request[0] = 0x4c;
            else if ("INTENO".equals(strConfig))
                request[0] = 0x4d;
            else if ("Xstart".equals(strConfig))
                request[0] = 0x3D;
            else if ("Xend".equals(strConfig))
                request[0] = 0x3E;
            else
                return nRes;
            // nVal goes to getCommandIntValue together with the setting byte and the count 5; the
            // reply overwrites pTempRst and nTempRst.
            nTempRst = CommonIO.SendRecvData(CommonUtils.getCommandIntValue("!SCV", request, 5, nVal), pTempRst, 4000);
            nRes = CommonIO.getResultCode();
        } catch (Exception ex) {
            nRes = -1;
        }
        return nRes;
    }

    public static int setSCF(int nfeeder) {

        int nRes = -1;
        byte[] request = new byte[2];
        try {

            // Only 1 selects 0x31; any other number, such as 0 or 3, selects 0x32. The String
            // overload instead falls back to 0x31.
            if (nfeeder == 1)
                request[0] = 0x31;
            else
                request[0] = 0x32;

            nTempRst = CommonIO.SendRecvData(CommonUtils.getCommandSubType("!SCF", request, 1), pTempRst, 4000);
            nRes = CommonIO.getResultCode();
        } catch (Exception ex) {
            nRes = -1;
        }
        return nRes;
    }

    public static String GetData(String strConfig) {

        // Returned unchanged for any key other than GMA, CRS, GRS or GCV. A null key throws
        // NullPointerException at the first compareTo.
        String strRes = "FFFE";

        if (strConfig.compareTo("GMA") == 0) {
            // getGMA and getGCV fill pTmprsp; the other keys read pTempRst.
            strRes = CommonUtils.Hex2String(pTmprsp, nTmprsp);
        } else if (strConfig.compareTo("CRS") == 0) {
            // CRS and GRS give the same text: the hex of whichever call last filled pTempRst.
            strRes = CommonUtils.Hex2String(pTempRst, nTempRst);
        } else if (strConfig.compareTo("GRS") == 0) {
            strRes = CommonUtils.Hex2String(pTempRst, nTempRst);
        } else if (strConfig.compareTo("GCV") == 0) {
              // Uses the same conversion as getGCV, so it shows a GCV value only when getGCV was
              // the last call to fill pTmprsp. A zero count makes substring throw out of this
              // method.
              strRes = CommonUtils.hex2decimal(CommonUtils.Hex2String(pTmprsp, nTmprsp).substring(2, nTmprsp * 2)).toString();
        }
        return strRes;
    }

}
