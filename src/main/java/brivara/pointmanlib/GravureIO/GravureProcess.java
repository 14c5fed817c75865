/*
 * Controls the engraving machine from Android through one static USB serial session. Search scans
 * the attached USB devices and keeps the first one with the fixed vendor and product IDs that a
 * prober can drive. openDevice then opens that device's first port, sets the line parameters and
 * sends Reset. Each command method sends one CRC-framed command, waits up to 3 s for the reply,
 * and returns 0 for success, -1 for failure or -2 when no port is open. Gravure chains these
 * commands over a string of digits and spaces, and GetCardPos turns the sensor status bits into a
 * card position. All state lives in static fields shared by every call, so Search must run before
 * openDevice, and openDevice before any command.
 */
package brivara.pointmanlib.GravureIO;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

import brivara.pointmanlib.usbserial.driver.CdcAcmSerialDriver;
import brivara.pointmanlib.usbserial.driver.ProbeTable;
import brivara.pointmanlib.usbserial.driver.UsbSerialDriver;
import brivara.pointmanlib.usbserial.driver.UsbSerialPort;
import brivara.pointmanlib.usbserial.driver.UsbSerialProber;

/**
 * Drives the engraving machine over USB serial (115200 8N1). The command frames are this
 * project's own: ESC, 'G', a command byte, two zero bytes and a parameter byte (the 5-byte frames
 * stop before it), then their CRC16/BUYPASS, high byte first. The machine answers in the same
 * layout with the status in byte 5: 0 when done, the sensor bits for GetSensorStatus.
 */
public class GravureProcess {

    /**
     * Label that Search builds for the matched device; it is only set and logged there.
     */
    static String devicename;
    /**
     * Driver that Search chose for the matched device, and openDevice needs it non-null; a failed
     * Search leaves any earlier value in place.
     */
    static UsbSerialDriver udriver ;
    /**
     * Device kept by the last successful Search and returned by GetDevice.
     */
    static UsbDevice udevice;
    /**
     * Open serial port, which is null before openDevice succeeds and after CloseDevice; while it
     * is null, every command method returns -2 at once.
     */
    static UsbSerialPort uSerialPort;
    /**
     * res holds the result of the command last run by any method. Only Reset stores its byte count
     * in this nret; the other methods declare a local of the same name.
     */
    static int res,nret;
    /**
     * Reply buffer shared by every command, and each one zero-fills it first so that bytes left
     * from an earlier reply cannot stand in for this reply's status byte.
     */
    static byte [] rcvbuf = new byte[1024]  ;
    /**
     * Manager handed to Search and later used by openDevice to open the connection.
     */
    static UsbManager usbManager;

    /**
     * Builds a prober that binds the machine's vendor and product IDs to the CDC ACM driver, so
     * Search still gets a driver when the default prober does not recognize the device.
     */
    static UsbSerialProber getCustomProber() {
        ProbeTable customTable = new ProbeTable();
        customTable.addProduct(6645, 22336, CdcAcmSerialDriver.class );
        return  new UsbSerialProber(customTable);
    }




    /**
     * Returns 0 when a device was found and -1 otherwise. Each device is probed with the default
     * prober first and with the custom one only if that fails. A device is kept only when its IDs
     * also match, so any other serial adapter the default prober knows is skipped. Once found is
     * set, later devices are not probed, so the first match in the manager's device list wins.
     */
    public static int  Search(UsbManager usbM){

        UsbSerialProber defaultProber = UsbSerialProber.getDefaultProber();
        UsbSerialProber customProber = getCustomProber();

        boolean found = false;
        // The manager is stored even when nothing is found, so openDevice's null check does not by
        // itself tell whether Search succeeded.
        usbManager = usbM;
        for (final UsbDevice device : usbManager.getDeviceList().values()) {
            if (!found) {
                UsbSerialDriver driver = defaultProber.probeDevice(device);
                if(null==driver)
                    driver = customProber.probeDevice(device);
                if (null != driver) {
                    if((device.getVendorId()== 6645) && (device.getProductId()== 22336) )
                    {
                        // Both IDs are printed as four hexadecimal digits.
                        devicename = String.format("Gravure Machine  VID %04x PID %04x", device.getVendorId(), device.getProductId());
                        found = true;
                        udevice = device;
                        udriver= driver;
                        Log.d("[Search Device] :: ", "[Device found]"+ devicename);
                    }
                }
            }
        }
        if(found)
            return 0;
        else
            return -1;

    }

    /**
     * Opens the device that Search chose and returns 0 on success. It returns -1 when Search has
     * not stored a manager and driver, when the connection cannot be opened, or when opening or
     * configuring the port throws.
     */
    public static int openDevice(){

        if(null==usbManager || null==udriver)
            return -1;

        UsbDeviceConnection udeviceconn = usbManager.openDevice(udriver.getDevice());
        if(null==udeviceconn)
            return -1;

        // Only the first port is used, and get(0) throws if the driver reports no ports.
        uSerialPort = udriver.getPorts().get(0); // Most have only one port (the first)

        try {
            uSerialPort.open(udeviceconn); // 連接
            // Sets 115200 baud, 8 data bits and 1 stop bit; parity 0 is the "N" of the 8N1 named
            // in the class comment.
            uSerialPort.setParameters(115200, 8, 1, 0); // 設定連線參數

            // Reset's return value is not checked, and Reset catches its own IOException. A reset
            // that fails or gets no reply therefore still leaves openDevice returning 0 with the
            // port open.
            Reset();

        } catch (IOException e) {
            // The port, if it opened, and the connection are closed again.
            CloseDevice();
            udeviceconn.close();
            return -1;
        }
        return 0;
    }

    /**
     * Closes the port and clears uSerialPort, so later commands return -2. If close throws, the
     * exception is dropped before the assignment runs, and the field keeps the port.
     */
    public static void CloseDevice(){
        try {
            if (uSerialPort != null)
                uSerialPort.close();
            uSerialPort = null;
        } catch (IOException ignored)
        {
        }
    }


    /**
     * Has an empty body, so calling it has no effect.
     */
    private static void PortWriteLog(byte [] tx, int len) {
    }





    /**
     * Sends command byte 0x01 with parameter 0 and reports the machine's answer. Every other
     * single-command method repeats the steps below with a different command byte. Each returns -2
     * without a port; -1 on a short write, a reply under six bytes, a nonzero status or an
     * IOException; and 0 only when byte 5 of the reply is 0.
     */
    public static int Reset(){
        if(null==uSerialPort)
        {
            return -2;
        }
        try {
            Arrays.fill(rcvbuf, (byte)0);
            // Discards anything still queued in both directions, so a late reply to an earlier
            // command is not read as the answer to this one.
            uSerialPort.purgeHwBuffers(true, true); //init
            byte [] command = {0x1B, 0x47, 0x01, 0x00, 0x00, 0x00};
            // Appends the CRC16/BUYPASS of the first 6 bytes, and the result is the frame that
            // gets written.
            byte [] frame = Crc16Util.CRC16_BUYPASS_ALL(command, 6);
            nret = uSerialPort.write(frame, frame.length);

            // A short write returns -1 at once, without reading and without updating res.
            if( nret != frame.length)
                return -1;
            // Waits up to 300*10 = 3000 ms for the answer. Only one read is made, so only the
            // bytes that call returns are checked.
            nret = uSerialPort.read(rcvbuf, 300*10);
            // The status sits in byte 5, so at least six bytes are needed before it can be tested.
            if(nret > 5)
            {
                if(rcvbuf[5] == 0)
                    res = 0;
                else res = -1;
            }
            else res = -1;
            // Logs the frame that was sent, as hex, not the reply.
            Log.d("reset", Crc16Util.byteTo16String(frame));
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("reset", e.toString());
            res=-1;
        }
        return res;
    }



    /**
     * Sends command 0x02 and follows the same send-and-check steps as Reset.
     */
    public static int CardIn(){
        if(null==uSerialPort)
        {
            return -2;
        }
        try {
            Arrays.fill(rcvbuf, (byte)0);
            uSerialPort.purgeHwBuffers(true, true); //init
            byte [] command = {0x1B, 0x47, 0x02, 0x00, 0x00, 0x00};
            byte [] frame = Crc16Util.CRC16_BUYPASS_ALL(command, 6);
            int nret = uSerialPort.write(frame, frame.length);
            if( nret != frame.length)
                return -1;
            nret = uSerialPort.read(rcvbuf, 300*10);
            if(nret > 5)
            {
                if(rcvbuf[5] == 0)
                    res = 0;
                else res = -1;
            }
            else res = -1;
            Log.d("cardin", Crc16Util.byteTo16String(frame));

        } catch (IOException e) {
            e.printStackTrace();
            Log.d("CardIn", e.toString());
            res = -1;
        }
        return res;
    }


    /**
     * Sends command 0x03. Gravure calls it once for every character of its string, space or not.
     */
    public static int CardStep(){
        if(null==uSerialPort)
        {
            return -2;
        }
        try {
            Arrays.fill(rcvbuf, (byte)0);
            uSerialPort.purgeHwBuffers(true, true); //init
            byte [] command = {0x1B, 0x47, 0x03, 0x00, 0x00, 0x00};
            byte [] frame = Crc16Util.CRC16_BUYPASS_ALL(command, 6);
            int nret = uSerialPort.write(frame, frame.length);
            if( nret != frame.length)
                return -1;
            nret = uSerialPort.read(rcvbuf, 300*10);
            if(nret > 5)
            {
                if(rcvbuf[5] == 0)
                    res = 0;
                else res = -1;
            }
            else res = -1;
            Log.d("cardstep", Crc16Util.byteTo16String(frame));

        } catch (IOException e) {
            e.printStackTrace();
            Log.d("CardStep", e.toString());
            res = -1;
        }
        return res;
    }


    /**
     * Sends command 0x04 and is otherwise the same as CardStep.
     */
    public static int CardReversStep(){
        if(null==uSerialPort)
        {
            return -2;
        }
        try {
            Arrays.fill(rcvbuf, (byte)0);
            uSerialPort.purgeHwBuffers(true, true); //init
            byte [] command = {0x1B, 0x47, 0x04, 0x00, 0x00, 0x00};
            byte [] frame = Crc16Util.CRC16_BUYPASS_ALL(command, 6);
            int nret = uSerialPort.write(frame, frame.length);
            if( nret != frame.length)
                return -1;
            nret = uSerialPort.read(rcvbuf, 300*10);
            if(nret > 5)
            {
                if(rcvbuf[5] == 0)
                    res = 0;
                else res = -1;
            }
            else res = -1;
            Log.d("cardstep", Crc16Util.byteTo16String(frame));

        } catch (IOException e) {
            e.printStackTrace();
            Log.d("CardReverStep", e.toString());
            res = -1;
        }
        return res;
    }



    /**
     * Sends command 0x05 with the same send-and-check steps as Reset.
     */
    public static int CardOut(){
        if(null==uSerialPort)
        {
            return -2;
        }
        try {
            Arrays.fill(rcvbuf, (byte)0);
            uSerialPort.purgeHwBuffers(true, true); //init
            byte [] command = {0x1B, 0x47, 0x05, 0x00, 0x00, 0x00};
            byte [] frame = Crc16Util.CRC16_BUYPASS_ALL(command, 6);
            int nret = uSerialPort.write(frame, frame.length);
            if( nret != frame.length)
                return -1;
            nret = uSerialPort.read(rcvbuf, 300*10);
            if(nret > 5)
            {
                if(rcvbuf[5] == 0)
                    res = 0;
                else res = -1;
            }
            else res = -1;
            Log.d("Cardout", Crc16Util.byteTo16String(frame));

        } catch (IOException e) {
            e.printStackTrace();
            Log.d("CardOut", e.toString());
            res = -1;
        }
        return res;
    }

    /**
     * Sends command 0x06 and, two seconds later, the 5-byte 0x0D frame that MotorStop also sends.
     * The result comes only from the first reply, because the follow-up's outcome never touches
     * res.
     */
    public static int CardBackOut(){
        if(null==uSerialPort)
        {
            return -2;
        }
        try {
            Arrays.fill(rcvbuf, (byte)0);
            uSerialPort.purgeHwBuffers(true, true); //init
            byte [] command = {0x1B, 0x47, 0x06, 0x00, 0x00, 0x00};
            byte [] frame = Crc16Util.CRC16_BUYPASS_ALL(command, 6);
            int nret = uSerialPort.write(frame, frame.length);
            if( nret != frame.length)
                return -1;

            nret = uSerialPort.read(rcvbuf, 300*10);

            if(nret > 5)
            {
                if(rcvbuf[5] == 0)
                    res = 0;
                else res = -1;
            }
            else res = -1;
            Log.d("CardBackMove", Crc16Util.byteTo16String(frame));
            // Blocks the calling thread for 2 s before the follow-up. An interrupt here skips the
            // follow-up and returns -1.
            Thread.sleep(2000);

            // Follow-up command; its reply does not affect the result
            Arrays.fill(rcvbuf, (byte)0);
            uSerialPort.purgeHwBuffers(true, true); //init
            byte [] stopCommand = {0x1B, 0x47, 0x0D, 0x00, 0x00};
            byte [] stopFrame = Crc16Util.CRC16_BUYPASS_ALL(stopCommand, 5);
            // Neither the follow-up's write count nor its reply is checked.
            uSerialPort.write(stopFrame, stopFrame.length);
            uSerialPort.read(rcvbuf, 300*10);

        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            Log.d("CardBackOut", e.toString());
            res = -1;
        }
        return res;
    }

    /**
     * Sends command 0x07 with the same send-and-check steps as Reset.
     */
    public static int CardBackHold(){
        if(null==uSerialPort)
        {
            return -2;
        }
        try {
            Arrays.fill(rcvbuf, (byte)0);
            uSerialPort.purgeHwBuffers(true, true); //init
            byte [] command = {0x1B, 0x47, 0x07, 0x00, 0x00, 0x00};
            byte [] frame = Crc16Util.CRC16_BUYPASS_ALL(command, 6);
            int nret = uSerialPort.write(frame, frame.length);
            if( nret != frame.length)
                return -1;
            nret = uSerialPort.read(rcvbuf, 300*10);
            if(nret > 5)
            {
                if(rcvbuf[5] == 0)
                    res = 0;
                else res = -1;
            }
            else res = -1;
            Log.d("CardBackout", Crc16Util.byteTo16String(frame));

        } catch (IOException e) {
            e.printStackTrace();
            Log.d("CardBackOut", e.toString());
            res = -1;
        }
        return res;
    }



    /**
     * Sends command 0x08. Gravure sends it once before the first character and stops if it fails.
     */
    public static int RibbonTension(){

        if(null==uSerialPort)
        {
            return -2;
        }
        try {
            Arrays.fill(rcvbuf, (byte)0);
            uSerialPort.purgeHwBuffers(true, true); //init
            byte [] command = {0x1B, 0x47, 0x08, 0x00, 0x00, 0x00};
            byte [] frame = Crc16Util.CRC16_BUYPASS_ALL(command, 6);
            int nret = uSerialPort.write(frame, frame.length);
            if( nret != frame.length)
                return -1;
            nret = uSerialPort.read(rcvbuf, 300*10);
            if(nret > 5)
            {
                if(rcvbuf[5] == 0)
                    res = 0;
                else res = -1;
            }
            else res = -1;
            Log.d("RibbonTension", Crc16Util.byteTo16String(frame));

        } catch (IOException e) {
            e.printStackTrace();
            Log.d("RibonTension", e.toString());
            res = -1;
        }
        return res;
    }



    /**
     * Sends command 0x09, which Gravure sends after each non-space character.
     */
    public static int RibbonStep(){

        if(null==uSerialPort)
        {
            return -2;
        }
        try {
            Arrays.fill(rcvbuf, (byte)0);
            uSerialPort.purgeHwBuffers(true, true); //init
            byte [] command = {0x1B, 0x47, 0x09, 0x00, 0x00, 0x00};
            byte [] frame = Crc16Util.CRC16_BUYPASS_ALL(command, 6);
            int nret = uSerialPort.write(frame, frame.length);
            if( nret != frame.length)
                return -1;
            nret = uSerialPort.read(rcvbuf, 300*10);
            if(nret > 5)
            {
                if(rcvbuf[5] == 0)
                    res = 0;
                else res = -1;
            }
            else res = -1;
            Log.d("RibbonStep", Crc16Util.byteTo16String(frame));

        } catch (IOException e) {
            e.printStackTrace();
            Log.d("RibbonStep", e.toString());
            res = -1;
        }
        return res;
    }

    /**
     * Sends command 0x0A with a digit as its parameter. Any character outside '0' to '9' returns
     * -1 before anything is sent, although a missing port is still reported first as -2.
     */
    public static int ChrPos(char dat)
    {



        if(null==uSerialPort)
        {
            return -2;
        }
        try {
            if( (dat<'0')||(dat>'9') )
                return -1;

            Arrays.fill(rcvbuf, (byte)0);
            uSerialPort.purgeHwBuffers(true, true); //init
            byte [] command = {0x1B, 0x47, 0x0A, 0x00, 0x00, 0x00};
            // Char arithmetic gives the digit's value, so '7' minus '0' is 7. That value becomes
            // byte 5 of the command and so enters the CRC.
            dat -= '0';
            command[5] = (byte) (dat);
            byte [] frame = Crc16Util.CRC16_BUYPASS_ALL(command, 6);
            int nret = uSerialPort.write(frame, frame.length);

            if( nret != frame.length)
                return -1;

            nret = uSerialPort.read(rcvbuf, 300*10);
            if(nret > 5)
            {
                if(rcvbuf[5] == 0)
                    res = 0;
                else res = -1;
            }
            else res = -1;

            Log.d("CharPos", Crc16Util.byteTo16String(frame));

        } catch (IOException e) {
            e.printStackTrace();
            Log.d("", e.toString());
            res = -1;
        }
        return res;
    }


    /**
     * Sends command 0x0B with the same send-and-check steps as Reset.
     */
    public static int CharReturnZ()
    {
        if(null==uSerialPort)
        {
            return -2;
        }
        try {
            Arrays.fill(rcvbuf, (byte)0);
            uSerialPort.purgeHwBuffers(true, true); //init
            byte [] command = {0x1B, 0x47, 0x0B, 0x00, 0x00, 0x00};
            byte [] frame = Crc16Util.CRC16_BUYPASS_ALL(command, 6);
            int nret = uSerialPort.write(frame, frame.length);

            if( nret != frame.length)
                return -1;

            nret = uSerialPort.read(rcvbuf, 300*10);
            // Sleeps 2 s after the read and before the reply is judged, so a call that gets this
            // far takes at least that long. An interrupt during the sleep returns -1.
            Thread.sleep(2000);


            if(nret > 5)
            {
                if(rcvbuf[5] == 0)
                    res = 0;
                else res = -1;
            }
            else res = -1;

            Log.d("Chr Return Zero", Crc16Util.byteTo16String(frame));

        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            Log.d("CharReturnZ", e.toString());
            res = -1;
        }
        return res;
    }



    /**
     * Sends command 0x0C with the same send-and-check steps as Reset.
     */
    public static int  MotorDown(){
        if(null==uSerialPort)
        {
            return -2;
        }
        try {
            Arrays.fill(rcvbuf, (byte)0);
            uSerialPort.purgeHwBuffers(true, true); //init
            byte [] command = {0x1B, 0x47, 0x0C, 0x00, 0x00, 0x00};
            byte [] frame = Crc16Util.CRC16_BUYPASS_ALL(command, 6);
            int nret = uSerialPort.write(frame, frame.length);
            if( nret != frame.length)
                return -1;

            nret = uSerialPort.read(rcvbuf, 300*10);
            if(nret > 5)
            {
                if(rcvbuf[5] == 0)
                    res = 0;
                else res = -1;
            }
            else res = -1;

            Log.d("Motor Down", Crc16Util.byteTo16String(frame));

        } catch (IOException e) {
            e.printStackTrace();
            Log.d("MotorDown", e.toString());
            res = -1;
        }
        return res;
    }

    /**
     * Sends the 5-byte 0x0D frame, which has no parameter byte; CardBackOut sends the same frame
     * as its follow-up. Unlike the other commands, it logs nothing on success.
     */
    public static int MotorStop(){
        if(null==uSerialPort)
        {
            return -2;
        }
        try {
            Arrays.fill(rcvbuf, (byte)0);
            uSerialPort.purgeHwBuffers(true, true); //init
            byte [] command = {0x1B, 0x47, 0x0D, 0x00, 0x00};
            byte [] frame = Crc16Util.CRC16_BUYPASS_ALL(command, 5);
            int nret = uSerialPort.write(frame, frame.length);
            if( nret != frame.length)
                return -1;

            nret = uSerialPort.read(rcvbuf, 300*10);
            if(nret > 5)
            {
                if(rcvbuf[5] == 0)
                    res = 0;
                else res = -1;
            }
            else res = -1;

        } catch (IOException e) {
            e.printStackTrace();
            Log.d("MotorStop", e.toString());
            res = -1;
        }
        return res;
    }

    /**
     * Sends command 0x0E, which Gravure sends right after each ChrPos.
     */
    public static int MotorReturnZ()
    {
        if(null==uSerialPort){

            return -2;
        }
        try {
            Arrays.fill(rcvbuf, (byte)0);
            uSerialPort.purgeHwBuffers(true, true); //init
            byte [] command = {0x1B, 0x47, 0x0E, 0x00, 0x00, 0x00};
            byte [] frame = Crc16Util.CRC16_BUYPASS_ALL(command, 6);
            int nret = uSerialPort.write(frame, frame.length);


            if( nret != frame.length)
                return -1;

            nret = uSerialPort.read(rcvbuf, 300*10);
            if(nret > 5)
            {
                if(rcvbuf[5] == 0)
                    res = 0;
                else res = -1;
            }
            else res = -1;

            Log.d("Motor Return Zero", Crc16Util.byteTo16String(frame));

        } catch (IOException e) {
            e.printStackTrace();
            Log.d("MotorReturnZ", e.toString());
            res = -1;
        }
        return res;
    }


    /**
     * Sends command 0x0F. Unlike the other commands it returns the status byte itself instead of
     * testing it for zero, while keeping -2 and -1 for no port and failure.
     */
    static int GetSensorStatus(){

        if(null==uSerialPort)
        {
            return -2;
        }
        try {
            Arrays.fill(rcvbuf, (byte)0);
            uSerialPort.purgeHwBuffers(true, true); //init
            byte [] command = {0x1B, 0x47, 0x0F, 0x00, 0x00, 0x00};
            byte [] frame = Crc16Util.CRC16_BUYPASS_ALL(command, 6);
            int nret = uSerialPort.write(frame, frame.length);

            if( nret != frame.length)
                return -1;

            nret = uSerialPort.read(rcvbuf, 300*10);
            if(nret > 5)
                res = rcvbuf[5] & 0xFF;  // sensor status bits
            else res = -1;

            Log.d("GetSensorStatus", Crc16Util.byteTo16String(frame));

        } catch (IOException e) {
            e.printStackTrace();
            Log.d("GetSensorStatus Error:", e.toString());
            res = -1;
        }

        return res;

    }

    /**
     * Maps bits 4 and 1 of the sensor status to a position from 0 to 3. Any negative status,
     * including -2 for no port, becomes -1.
     */
    public static int GetCardPos(){
        int ret = GetSensorStatus();
        byte position=0x00;
        if(ret<0)
            return -1;
        else
        {
            byte bit01 = (byte) ((ret & 0b00000010)>>1);
            byte bit04=(byte) ((ret & 0b00010000)>>4);

            // With bit 4 set, the result is 1 when bit 1 is clear and 2 when it is set. With bit 4
            // clear, the result is 3 when bit 1 is set and 0 when both are clear. For example,
            // status 0x12 has both bits set and gives 2, while 0x10 gives 1; all other bits are
            // ignored.
            if(bit04==1)
            {
                if(bit01==0)
                    position=1;
                else if(bit01==1)
                    position=2;
            }
            else if(bit04==0)
            {
                if(bit01==1)
                    position=3;
                else if(bit01==0)
                    position=0;
            }
            return position;
        }
    }

    /**
     * Processes a string of digits and spaces. It stops at the first command that does not return
     * 0 and passes that code, -1 or -2, back to the caller.
     */
    public static int Gravure(String data)
    {
        if(data==null)
            return -1;
        else if(data.length()>=32)
            return -1;
        int ret=0;
        try {
            ret = RibbonTension();
            if (ret != 0)
                return ret;
            // For "1 2", the calls are RibbonTension, then ChrPos('1'), MotorReturnZ, CardStep and
            // RibbonStep. The space adds only CardStep, and '2' repeats the four-step sequence,
            // for ten commands in all.
            for (int i = 0; i < data.length(); i++) {
                char dat = data.charAt(i);
                if (dat == ' ') {
                    ret = CardStep();
                    if (ret != 0)
                        return ret;
                }
                else {
                    // Any character other than a digit or a space makes ChrPos return -1, which
                    // ends the run there. The characters before it have already been processed,
                    // and nothing is undone.
                    ret = ChrPos(dat);
                    if (ret != 0)
                        return ret;

                    ret = MotorReturnZ();
                    if (ret != 0)
                        return ret;

                    ret = CardStep();
                    if (ret != 0)
                        return ret;

                    ret = RibbonStep();
                    if (ret != 0)
                        return ret;
                }
            }
            return ret;
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("Gravure Error:", ex.toString());
            res = -1;
            return res;
        }
    }

    /**
     * Returns the device from the last successful Search, or null if no Search has succeeded.
     */
    public static UsbDevice GetDevice()
    {
        return udevice;
    }
}
