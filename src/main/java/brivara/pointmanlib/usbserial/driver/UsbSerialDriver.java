package brivara.pointmanlib.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * A driver for one USB serial device and its ports.
 */
public interface UsbSerialDriver {

    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
