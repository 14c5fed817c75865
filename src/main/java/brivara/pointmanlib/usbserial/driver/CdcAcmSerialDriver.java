/*
 * Drives a single-port USB CDC ACM serial device through Android's UsbDeviceConnection. The driver
 * holds the UsbDevice and one CdcAcmSerialPort, which getPorts hands out as a one-element list.
 * The port must be opened with a connection before setParameters, write, read or purgeHwBuffers,
 * and each of those checks for that connection first. close drops the connection, the chosen
 * interface and both endpoints, which returns the port to its closed state.
 */
package brivara.pointmanlib.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Driver for a USB CDC ACM (communications device class) serial device with one port.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {

    private static final int USB_RECIP_INTERFACE = 0x01;
    /**
     * The request type for class requests aimed at an interface, host to device: 0x20 | 0x01 =
     * 0x21, the bmRequestType that SET_LINE_CODING is sent with.
     */
    private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | USB_RECIP_INTERFACE;
    private static final int SET_LINE_CODING = 0x20;
    private static final int CONTROL_TIMEOUT_MILLIS = 5000;

    private final UsbDevice mDevice;
    private final UsbSerialPort mPort;

    public CdcAcmSerialDriver(UsbDevice device) {
        mDevice = device;
        // The port is an inner class, so open reads the interfaces and endpoints from this
        // driver's mDevice.
        mPort = new CdcAcmSerialPort();
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(mPort);
    }

    private class CdcAcmSerialPort implements UsbSerialPort {

        /**
         * Non-null exactly while the port is open, because open sets it last and close clears it;
         * checkOpen and the repeated-open check both test it.
         */
        private UsbDeviceConnection mConnection;
        private UsbInterface mControlInterface;
        private UsbEndpoint mReadEndpoint;
        private UsbEndpoint mWriteEndpoint;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (mConnection != null) {
                throw new IOException("Already open");
            }
            // Claims every interface and takes the bulk endpoints, wherever the device puts them.
            for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
                UsbInterface usbInterface = mDevice.getInterface(i);
                if (!connection.claimInterface(usbInterface, true)) {
                    throw new IOException("Could not claim interface " + i);
                }
                // The first interface is kept as a fallback, and any later interface of the
                // communications class replaces it; SET_LINE_CODING goes to this interface's id.
                if (mControlInterface == null
                        || usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    mControlInterface = usbInterface;
                }
                for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                    // If more than one interface has bulk endpoints, the last one seen in each
                    // direction is kept.
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) mReadEndpoint = endpoint;
                    else mWriteEndpoint = endpoint;
                }
            }
            if (mReadEndpoint == null || mWriteEndpoint == null) {
                throw new IOException("No bulk endpoints");
            }
            // Set only after both endpoints are found, so a failed open leaves mConnection null
            // and the port still counts as closed.
            mConnection = connection;
        }

        @Override
        public void close() throws IOException {
            if (mConnection == null) {
                throw new IOException("Already closed");
            }
            // The connection passed to open is closed here, so it cannot carry traffic after
            // close.
            mConnection.close();
            mConnection = null;
            mControlInterface = null;
            mReadEndpoint = null;
            mWriteEndpoint = null;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            checkOpen();
            // Line coding: baud rate (little-endian), stop bits (0 = 1 bit), parity, data bits.
            byte[] lineCoding = {
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits };
            // wValue is 0 and wIndex is the control interface's id; a negative return means the
            // transfer failed.
            int rc = mConnection.controlTransfer(USB_RT_ACM, SET_LINE_CODING, 0,
                    mControlInterface.getId(), lineCoding, lineCoding.length, CONTROL_TIMEOUT_MILLIS);
            if (rc < 0) {
                throw new IOException("SET_LINE_CODING failed: " + rc);
            }
        }

        @Override
        public int write(byte[] src, int timeoutMillis) throws IOException {
            checkOpen();
            int offset = 0;
            while (offset < src.length) {
                // Each transfer is capped at the endpoint's max packet size. With 64-byte packets,
                // 100 bytes go as 64 and then 36. A short write only advances offset, and the loop
                // sends the rest.
                int length = Math.min(src.length - offset, mWriteEndpoint.getMaxPacketSize());
                int written = mConnection.bulkTransfer(mWriteEndpoint, src, offset, length, timeoutMillis);
                // Zero or a negative count means no progress, and throwing keeps the loop from
                // spinning forever.
                if (written <= 0) {
                    throw new IOException("Write failed at " + offset + " of " + src.length);
                }
                offset += written;
            }
            return offset;
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            checkOpen();
            int count = mConnection.bulkTransfer(mReadEndpoint, dest, dest.length, timeoutMillis);
            // A timeout and an error both come back as 0 here.
            return Math.max(count, 0);
        }

        @Override
        public boolean purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) throws IOException {
            checkOpen();
            // CDC ACM has no purge request: stale input is read and dropped instead.
            if (purgeReadBuffers) {
                // Reads with a 1 ms timeout until a read returns nothing. purgeWriteBuffers is not
                // used, and the method returns true whenever it does not throw.
                byte[] buffer = new byte[mReadEndpoint.getMaxPacketSize()];
                while (mConnection.bulkTransfer(mReadEndpoint, buffer, buffer.length, 1) > 0) {
                    // dropped
                }
            }
            return true;
        }

        private void checkOpen() throws IOException {
            if (mConnection == null) {
                throw new IOException("Port not open");
            }
        }
    }
}
