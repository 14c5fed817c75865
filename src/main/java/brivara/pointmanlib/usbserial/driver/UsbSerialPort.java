package brivara.pointmanlib.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a USB serial device.
 */
public interface UsbSerialPort {

    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /**
     * Writes all of src, in packets the device takes; returns the number of bytes written.
     */
    int write(byte[] src, int timeoutMillis) throws IOException;

    /**
     * Waits up to timeoutMillis for data; returns the number of bytes read, 0 when none came.
     */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    /**
     * Discards what is waiting in the device's buffers.
     */
    boolean purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) throws IOException;
}
