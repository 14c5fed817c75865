/*
 * Holds a parsed status reply: a two-byte code built from CommonIO's last result, plus a status
 * byte and a job number.
 */
package brivara.pointmanlib.PrinterIO;

public class PJSData {

    public byte[] pCode;
    public int mPrinterStatus;
    public int mPrinterJobNumber;

    public PJSData(byte[] pCode, int ps, int pj) {
        this.pCode = pCode;
        this.mPrinterStatus = ps;
        this.mPrinterJobNumber = pj;
    }

    public PJSData ParsePJS(byte[] bytes) {
        byte[] pCode = new byte[2];
        int rc = CommonIO.getResultCode();
        pCode[0] = 0x00;
        // The cast keeps only the low 8 bits, so a result code of 300 is stored as 44.
        pCode[1] = (byte) rc;

        // Read unsigned, 0 to 255. bytes needs at least two elements.
        int ps = bytes[0] & 0xFF;
        int pj = bytes[1] & 0xFF;

        return new PJSData(pCode, ps, pj);
    }
}
