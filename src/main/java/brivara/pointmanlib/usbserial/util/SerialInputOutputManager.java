package brivara.pointmanlib.usbserial.util;

import brivara.pointmanlib.usbserial.driver.UsbSerialPort;

/**
 * Reads a serial port on its own thread until stop() and hands each chunk to the listener.
 */
public class SerialInputOutputManager implements Runnable {

    private static final int READ_TIMEOUT_MILLIS = 100;

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort mPort;
    private final Listener mListener;
    private volatile boolean mRunning = true;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        mPort = port;
        mListener = listener;
    }

    public void stop() {
        mRunning = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (mRunning) {
                int count = mPort.read(buffer, READ_TIMEOUT_MILLIS);
                if (count > 0) {
                    byte[] data = new byte[count];
                    System.arraycopy(buffer, 0, data, 0, count);
                    mListener.onNewData(data);
                }
            }
        } catch (Exception e) {
            // A port closed by stop() ends the loop quietly; anything else is reported.
            if (mRunning) {
                mListener.onRunError(e);
            }
        }
    }
}
