/*
 * Finds a USB serial device by vendor and product ID, opens it at 115200 baud, 8 data bits, 1 stop
 * bit and no parity, and exchanges framed command/reply packets with it as a single shared
 * instance. A SerialInputOutputManager runs on its own thread and pushes incoming bytes through
 * onNewData into a RingBuffer. The send methods write a packet, then UsbAsyncRcvData polls that
 * buffer one byte at a time and parses a reply that starts with 0x1b, has an 11-byte header and
 * then a payload. Results land in static fields that the getters read. SetUsbManager must be
 * called before connect or a send, or the device search returns -1.
 */
package brivara.pointmanlib.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import brivara.pointmanlib.PrinterIO.CommonConst;
import brivara.pointmanlib.PrinterIO.CommonUtils;
import brivara.pointmanlib.usbserial.driver.CdcAcmSerialDriver;
import brivara.pointmanlib.usbserial.driver.ProbeTable;
import brivara.pointmanlib.usbserial.driver.UsbSerialDriver;
import brivara.pointmanlib.usbserial.driver.UsbSerialPort;
import brivara.pointmanlib.usbserial.driver.UsbSerialProber;
import brivara.pointmanlib.usbserial.util.SerialInputOutputManager;

//////////////////////////////////////////////////////////////////////////////////////////////////
// Class Definition
//////////////////////////////////////////////////////////////////////////////////////////////////
public class UsbSendRecvProcess implements SerialInputOutputManager.Listener {

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Class Definition(nenum, type, def, constant, ...)
    //////////////////////////////////////////////////////////////////////////////////////////////////
    private enum UsbPermission {Unknown, Requested, Granted, Denied}
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Variable of Class(public, private, protected...)
    //////////////////////////////////////////////////////////////////////////////////////////////////
    private static final String TAG = "UsbSendRecvProcess";

    /**
     * Static, so one IO manager serves every instance and disconnect stops whichever was started
     * last.
     */
    private static SerialInputOutputManager uIoManager;

    private static UsbSendRecvProcess instance = null;
    private static boolean connected = false;

    private UsbDevice SelectedDev = null;
    private UsbSerialDriver SelectedUsbDrv = null;
    private int SelectedPort = 0;

    private UsbSerialPort uSerialPort = null;

    private UsbManager uManager = null;
    private UsbDeviceConnection connection = null;
    private UsbPermission usbPermission = UsbPermission.Unknown;
    private boolean withIoManager = false;

    private int mResultCode = 0;
    static String strStatus;

    /**
     * Static reply fields shared by both parsers and the getters: payload bytes, raw frame,
     * payload length and completion flag. Each receive overwrites them.
     */
    static byte[] pResponseData;
    static byte[] pTotalRx;
    public static int nRsplen = 0;
    static boolean bRecvOK;
    /**
     * Bytes 2..4 of the last sent packet. A reply header must carry the same three bytes to be
     * accepted.
     */
    private byte[] pTxCmd;

    /**
     * Reset to 0 by each send and increased by onNewData, so it counts bytes queued since the last
     * send.
     */
    private int curQueuelen = 0;

    private RingBuffer mRingBuffer = new RingBuffer();

    public static UsbSendRecvProcess getInstance() {
        if(instance == null){
            instance = new UsbSendRecvProcess();
        }
        return instance;
    }

    /**
     * Assigns the static field, so this replaces the object every later getInstance call returns.
     */
    public void setInstance(UsbSendRecvProcess instance) {
        this.instance = instance;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Method of Cass : check if the command is matched or not
    //////////////////////////////////////////////////////////////////////////////////////////////////
    private boolean isCommandMatched(byte[] receviedComm)
    {
        if( Arrays.equals(pTxCmd, receviedComm) )
            return true;
        else
            return false;
    }

    /**
     * Pauses the calling thread for 3 s when the stored command bytes read "IMC".
     */
    private void isRspDelay() {
        if( "IMC".equals(new String(pTxCmd)) )
            ssleep(3000);
    }

    /**
     * Tries the default prober first and falls back to the custom table for each attached device.
     * It returns 0 and records device, driver and port for the first device with VID 0x066F and
     * PID 0x5100. Because the ID test sits inside the port loop, port 0 is the one chosen whenever
     * the driver has any port.
     */
    public int SearchUsbDevice(){
        int nDeviceFound = -1;

        UsbSerialProber prober  = UsbSerialProber.getDefaultProber();
        UsbSerialProber customProber = getCustomProber();

        if (uManager == null) {
            return -1;
        }

        for (final UsbDevice device : uManager.getDeviceList().values()) {
            UsbSerialDriver driver = prober.probeDevice(device);
            if (driver == null) {
                driver = customProber.probeDevice(device);
            }
            if (driver != null) {
                for (int port = 0; port < driver.getPorts().size(); port++) {
                    if( device.getVendorId() == 0x066F && device.getProductId()== 0x5100 ) {
                        Log.d("aaaSearchUsbDevice", "device.getVendorId() : "+ device.getVendorId()+" // device.getProductId() : "+ device.getProductId() );
                        String deviceInfo = String.format("VID %04x PID %04x", device.getVendorId(), device.getProductId());
                        SelectedDev = device;
                        SelectedPort = port;
                        SelectedUsbDrv = driver;
                        nDeviceFound = 0;
                        Log.d("[Search Device]152 :: ", "[Device found]" + deviceInfo);
                        return nDeviceFound;
                    }
                }
            }
        }
        return nDeviceFound;
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Method of Cass : prober for the device's VID/PID with the CDC ACM driver
    //////////////////////////////////////////////////////////////////////////////////////////////////
    static UsbSerialProber getCustomProber() {
        ProbeTable customTable = new ProbeTable();
        customTable.addProduct(0x066F, 0x5100, CdcAcmSerialDriver.class);
        return new UsbSerialProber(customTable);
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Method of Cass : Connecting with USB connection
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public int connect() {
        int nConnected = 0;
        int nRepeatCnt;

        if( uSerialPort != null ) {
            disconnect();
            ssleep(1000);
        }

        // Searches up to five times. Counts 0 to 3 each fail and sleep 1 s, and a failure at count
        // 4 returns -1, so giving up takes about 4 s.
        for(nRepeatCnt = 0; ; nRepeatCnt++) {
            nConnected = SearchUsbDevice();
            if( nConnected == 0 ) {
                break;
            } else if( nRepeatCnt > 3 ) {
                nConnected = -1;
                Log.d("[Search Device] :: ", "[Device not found ! - Over 3 times]");
                return nConnected;
            }
            Log.d("[Search Device] :: ", "[Device not found !]" + String.format("nRepeatCnt = [%d]", nRepeatCnt) );
            ssleep(1000);
        }

        // initialize serial port with enumerated information
        if (SelectedUsbDrv == null) {
            Log.e(TAG, "connection failed: no driver for device");
            nConnected = -1;
            return nConnected;
        }

        if (SelectedUsbDrv.getPorts().size() < SelectedPort) {
            Log.e(TAG, "connection failed: not enough ports at device");
            nConnected = -1;
            return nConnected;
        }

        uSerialPort = SelectedUsbDrv.getPorts().get(SelectedPort);
        // This local shadows the connection field, which stays null.
        UsbDeviceConnection connection = uManager.openDevice(SelectedUsbDrv.getDevice());
        // openDevice returns null both without permission and when the open fails, and both cases
        // return -1 with no port kept, so the next send connects again.
        if (connection == null)
        {
            uSerialPort = null;
            if (!uManager.hasPermission(SelectedUsbDrv.getDevice())) {
                Log.e(TAG, "connection failed: permission denied !! ");
                nConnected = -1;
                return nConnected;
            }
            Log.e(TAG, "connection failed: open failed !! ");
            nConnected = -1;
            return nConnected;
        }

        // An error while closing the port object before opening it is only logged, so opening
        // still goes ahead.
        try {
            if (uSerialPort != null) {
                try {
                    uSerialPort.close();
                } catch(Exception e2) {
                    Log.e(TAG, e2.toString());
                }
            }

            uSerialPort.open(connection);
            uSerialPort.setParameters(115200, 8, 1, UsbSerialPort.PARITY_NONE);

            // The manager calls onNewData from its executor thread, and that is the only path by
            // which received bytes reach mRingBuffer.
            uIoManager = new SerialInputOutputManager(uSerialPort, this);
            // The executor's one thread ends with the IO manager's run.
            ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
            ioExecutor.submit(uIoManager);
            ioExecutor.shutdown();

            Log.e(TAG, "connected !!! ");

        } catch (Exception e) {
            Log.d("connection failed :: ", e.getMessage() );
            disconnect();
            nConnected = -1;
        }

        return nConnected;
    }

    /**
     * Nulls the port so the next UsbSendRecvData connects again. Bytes already in mRingBuffer are
     * kept and will be read by the next reply parse.
     */
    public void disconnect() {
        connected = false;
        if (uIoManager != null) {
            uIoManager.stop();
        }
        uIoManager = null;
        if (uSerialPort != null) {
            try {
                uSerialPort.close();
            } catch (Exception ignored) {
                Log.e(TAG, ignored.toString());
            }

            uSerialPort = null;
        }
    }

    /**
     * Sends pData and waits for the reply that carries the same command. Returns the payload
     * length and copies that many bytes into pHostReceive, which must hold them. A failed connect
     * or transfer throws IOException.
     */
    public int UsbSendRecvData(byte[] pData, byte[] pHostReceive, int size_) throws IOException {
        pResponseData = new byte[2048];

        curQueuelen = 0;
        pTxCmd = new byte[3];
        Arrays.fill(pTxCmd, (byte) 0x00);
        // pData must hold at least 5 bytes, since bytes 2..4 become the command the reply is
        // matched against.
        System.arraycopy(pData, 2, pTxCmd, 0, 3);

        try {
            // connect's result is not checked here. If it fails, uSerialPort stays null, and
            // write's failure is rethrown as IOException.
            if(uSerialPort == null){
                connect();
            }
            uSerialPort.write(pData, size_);
            // a reply for another command is skipped once
            if( UsbAsyncRcvData() == 2 ){
                UsbAsyncRcvData();
            }

            System.arraycopy(pResponseData, 0, pHostReceive, 0, nRsplen);

        } catch(Exception exception) {
            nRsplen = 0;
            throw new IOException(exception);
        }

        return nRsplen;
    }

    /**
     * Same as UsbSendRecvData, but it never connects and passes 4000 as write's second argument.
     * uSerialPort must already be open, or it throws IOException.
     */
    public int UsbSendRecvData2(byte[] pData, byte[] pHostReceive, int size_) throws IOException {
        pResponseData = new byte[2048];

        curQueuelen = 0;
        pTxCmd = new byte[3];
        Arrays.fill(pTxCmd, (byte) 0x00);
        System.arraycopy(pData, 2, pTxCmd, 0, 3);

        try {
            uSerialPort.write(pData, 4000);
            // a reply for another command is skipped once
            if( UsbAsyncRcvData() == 2 ){
                UsbAsyncRcvData();
            }

            System.arraycopy(pResponseData, 0, pHostReceive, 0, nRsplen);

        } catch(Exception exception) {
            nRsplen = 0;
            throw new IOException(exception);
        }

        return nRsplen;
    }

    /**
     * Parses a reply already held in pBuf_ with the same framing as UsbAsyncRcvData, but it does
     * not check the command and does not stop at the frame end. It always returns 0, and callers
     * read the outcome from the static fields.
     */
    public int UsbSyncRcvData(int nNumBytesRead, byte[] pBuf_) {
        int parsingState = CommonConst.STEP_NONE;
        int i = 0;

        int nDataLen = 0;
        int nCurrLen = 0;

        strStatus = "0000";
        pResponseData = new byte[2048];

        pTotalRx = new byte[2048];
        byte[] pRcv = new byte[1024];

        byte[] pDatLen = new byte[4];
        byte[] pStatus = new byte[2];

        Arrays.fill(pResponseData, (byte) 0);
        parsingState = CommonConst.STEP_NONE;
        nRsplen = 0;
        nCurrLen = 0;

        for(i=0; i < nNumBytesRead;i++) {
            byte btValue = pBuf_[i];
            // Bytes past 1024 are counted but not stored, so nCurrLen still tracks the frame
            // position for the header test.
            if( nCurrLen < pRcv.length ) {
                pRcv[nCurrLen] = btValue;
            }
            nCurrLen++;

            switch( parsingState )
            {
                case CommonConst.STEP_NONE:
                    // Bytes before 0x1b are dropped, so the header offsets count from it.
                    if( btValue == 0x1b ) {
                        parsingState = CommonConst.STEP_HEADER;
                    } else {
                        nCurrLen = 0;
                    }
                    break;
                case CommonConst.STEP_HEADER:
                    // 11-byte header: command at 2, status at 5, data length at 7
                    if( nCurrLen ==11 ) {
                        System.arraycopy(pRcv, 5, pStatus, 0, 2);
                        System.arraycopy(pRcv, 7, pDatLen, 0, 4);

                        strStatus = CommonUtils.toHexString(pStatus);
                        // Capping at pResponseData's 2048 bytes keeps the payload writes in
                        // bounds.
                        nDataLen = Math.min(CommonUtils.fromByteArray(pDatLen), pResponseData.length);
                        parsingState = ( nDataLen != 0 )? CommonConst.STEP_DATA : CommonConst.STEP_END;
                    }
                    break;
                case CommonConst.STEP_DATA:
                    pResponseData[nRsplen++] = btValue;
                    if (nRsplen >= nDataLen) {
                        parsingState = CommonConst.STEP_END;
                    }
                    break;
                // Reached only by a byte after the payload, which is consumed unchecked. With a
                // zero length, the 12th byte sets bRecvOK. Every later byte copies pRcv again,
                // using the loop index i as the length.
                case CommonConst.STEP_END:
                    System.arraycopy(pRcv, 0, pTotalRx, 0, Math.min(i, pRcv.length));
                    bRecvOK = true;
                    break;
                default:
                    break;
            }
        }
        return 0;
    }


    /**
     * Reads the reply for pTxCmd from mRingBuffer. It returns 2 as soon as an 11-byte header
     * carries another command, and 0 on success or after about 10 s without a complete frame.
     * Payload bytes go to pResponseData and their count to nRsplen.
     */
    public int UsbAsyncRcvData() {
        int parsingState = CommonConst.STEP_NONE;

        int nDataLen = 0;
        int nCurrLen = 0;

        strStatus = "0000";
        pResponseData = new byte[2048];

        pTotalRx = new byte[2048];
        byte[] pRcv = new byte[1024];

        byte[] pDatLen = new byte[4];
        byte[] pCommand = new byte[3];
        byte[] pStatus = new byte[2];

        Arrays.fill(pResponseData, (byte) 0);
        Arrays.fill(pTotalRx, (byte) 0);

        parsingState = CommonConst.STEP_NONE;
        nRsplen = 0;
        nCurrLen = 0;

        int nRetTimeOut = 10;       // 10 seconds

        int nElapseTime = 0;
        Date startTime;
        Date curTime = new Date();

        startTime = new Date();

        while( nElapseTime < nRetTimeOut )
        {
            curTime = new Date();
            // Both timestamps are cut to whole seconds before subtracting. For example, a start at
            // 0.9 s ends once the clock reaches 10.0 s, so the wait lasts between 9 and 10 s.
            nElapseTime = (int) (TimeUnit.MILLISECONDS.toSeconds(curTime.getTime()) - TimeUnit.MILLISECONDS.toSeconds(startTime.getTime()));

            // An empty buffer costs about 101 ms per pass: 100 ms inside ReadBuffer plus 1 ms
            // here. A received byte costs about 1 ms.
            byte[] Rx =  ReadBuffer(1);

            if( Rx == null ) {
                ssleep(1);
                continue;
            }

            int btValue = Rx[0] & 0xFF;
            if( nCurrLen < pRcv.length ) {
                pRcv[nCurrLen] = (byte)btValue;
            }
            nCurrLen++;
            switch( parsingState )
            {
                case CommonConst.STEP_NONE:
                    if( Rx[0] == 0x1b ) {
                        Log.d("[AsuncReceive]", "-> 0x1B : Start");
                        parsingState = CommonConst.STEP_HEADER;
                    } else {
                        nCurrLen = 0;
                    }
                    break;
                case CommonConst.STEP_HEADER:
                    // 11-byte header: command at 2, status at 5, data length at 7
                    if( nCurrLen == 11 ) {
                        System.arraycopy(pRcv, 2, pCommand, 0, 3);
                        System.arraycopy(pRcv, 5, pStatus, 0, 2);
                        System.arraycopy(pRcv, 7, pDatLen, 0, 4);

                        // The bytes read so far from a foreign reply are discarded with this
                        // call's local state, and the rest of that reply stays in the ring buffer
                        // for the next parse.
                        if( isCommandMatched( pCommand ) == false ) {
                            return 2;
                        }
                        strStatus = CommonUtils.toHexString(pStatus);
                        nDataLen = Math.min(CommonUtils.fromByteArray(pDatLen), pResponseData.length);
                        parsingState = (nDataLen != 0)? CommonConst.STEP_DATA : CommonConst.STEP_END;

                        Log.d("[AsuncReceive]", "Command : " + CommonUtils.toHexString(pCommand) );
                        Log.d("[AsuncReceive]", "ReplyCode : " + CommonUtils.toHexString(pStatus) );
                        Log.d("[AsuncReceive]", "datalen : " + CommonUtils.toHexString(pDatLen) );
                    }
                    break;
                case CommonConst.STEP_DATA:
                    pResponseData[nRsplen++] = Rx[0];
                    if (nRsplen >= nDataLen) {
                        parsingState = CommonConst.STEP_END;
                    }
                    break;
                // Completion needs one more byte after the payload. That byte is stored in pRcv
                // and counted in the frame copied to pTotalRx.
                case CommonConst.STEP_END:
                    System.arraycopy(pRcv, 0, pTotalRx, 0, Math.min(nCurrLen, pRcv.length));
                    bRecvOK = true;
                    Log.d("[AsuncReceive]", "-> 0x0D : End");
                    return 0;
                default:
                    break;
            }

            ssleep(1);
        }
        return 0;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Method of Cass : sleep(msec)
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public void ssleep(int msec)
    {
        // An interrupt ends the sleep early and returns normally.
        try {
            Thread.sleep(msec);
        }
        catch (InterruptedException exception){
            ;
        }
    }



    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Method of Cass : getter / setter
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public String GetDeviceResponseData(){
        // Converts all 2048 bytes of pTotalRx, including the zero padding after the frame.
        return CommonUtils.toHexString( pTotalRx );
    }

    public int GetResponseLen() { return nRsplen; };
    public String GetResultCode() {return strStatus; };
    public  boolean GetUsbIOEventUsing() {return withIoManager; };
    public  UsbSerialPort GetUsbSerialPort() {return uSerialPort; };
    public int GetcurQlen() { return curQueuelen; };
    public void SetUsbIOEventUsing( boolean bUsing) { withIoManager = bUsing; };
    public void SetUsbManager( UsbManager manager ) { this.uManager = manager; } ;
    public void SetUsbSerialPort( UsbSerialPort port ) { this.uSerialPort = port; } ;

    public void setUsbDevice( UsbDevice device ) { this.SelectedDev = device;  };
    public void setUsbPort( int port ) { this.SelectedPort = port;  };
    public void setUsbSerialDrv( UsbSerialDriver port ) { this.SelectedUsbDrv = port;  };

    public UsbDevice getUsbDevice() { return this.SelectedDev;  };
    public int getUsbPort() { return this.SelectedPort;  };
    public UsbSerialDriver getUsbSerialDrv() { return this.SelectedUsbDrv;  };

    @Override
    public void onNewData(final byte[] data) {
        Log.d("[ReceiveLog]", "Usb Receive data");
        // BufferWrite returns -1 once the ring buffer is full, and that -1 is added to curQueuelen
        // as it is.
        int rc = mRingBuffer.BufferWrite(data);

        curQueuelen += rc;
    }

    @Override
    public void onRunError(Exception e) {
        // Errors from the IO thread are ignored here, so they do not trigger a disconnect or
        // reconnect.
        return;
    }

    /**
     * Returns null when fewer than nLen bytes are queued, after waiting 100 ms so polling callers
     * do not spin.
     */
    public byte[] ReadBuffer( int nLen ){
        byte[] rc = mRingBuffer.BufferRead(nLen);
        if( rc == null ){
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ;
            }
        }
        return rc;
    }
}
