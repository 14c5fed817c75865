package brivara.pointmanlib.usbserial.driver;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a vendor and product id to the driver class that serves the device.
 */
public class ProbeTable {

    private final Map<String, Class<? extends UsbSerialDriver>> mProducts = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        mProducts.put(vendorId + ":" + productId, driverClass);
        return this;
    }

    /**
     * Returns the driver class for the ids, or null when the table has none.
     */
    public Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return mProducts.get(vendorId + ":" + productId);
    }
}
