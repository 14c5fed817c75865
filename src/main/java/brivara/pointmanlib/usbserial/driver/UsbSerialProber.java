package brivara.pointmanlib.usbserial.driver;

import android.hardware.usb.UsbDevice;

/**
 * Finds the driver for a USB device from a ProbeTable.
 */
public class UsbSerialProber {

    private final ProbeTable mProbeTable;

    public UsbSerialProber(ProbeTable probeTable) {
        mProbeTable = probeTable;
    }

    /**
     * A prober with the default table, which lists no product: callers add theirs with a custom
     * ProbeTable.
     */
    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber(new ProbeTable());
    }

    /**
     * Returns a driver for the device, or null when the table does not list it.
     */
    public UsbSerialDriver probeDevice(UsbDevice usbDevice) {
        Class<? extends UsbSerialDriver> driverClass =
                mProbeTable.findDriver(usbDevice.getVendorId(), usbDevice.getProductId());
        if (driverClass == null) {
            return null;
        }
        try {
            return driverClass.getConstructor(UsbDevice.class).newInstance(usbDevice);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
