/*
 * Stand-in for the USB cable under Robolectric: attaches a device stand-in (the printer or the
 * engraving machine) as a USB device with a CDC interface and bulk IN and OUT endpoints, and
 * carries bulk transfers between the app's UsbDeviceConnection and that device. Tests and the
 * start command name this shadow in @Config(shadows = UsbLink.class).
 */
package standin;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbDeviceConnection.class)
public class UsbLink extends ShadowUsbDeviceConnection {

    /** The device side: takes what the host wrote, returns what it answers (maybe nothing). */
    public interface Device {
        byte[] fromHost(byte[] data);
    }

    /** One attached device: its stand-in and the bytes waiting for the host to read. */
    static final class Wire {
        final Device device;
        final ByteArrayOutputStream toHost = new ByteArrayOutputStream();

        Wire(Device device) {
            this.device = device;
        }
    }

    private static final Map<UsbEndpoint, Wire> WIRES = new ConcurrentHashMap<>();

    /** Attaches the device to the UsbManager; permission says whether the app may open it. */
    public static UsbDevice attach(Context context, String name, int vendorId, int productId,
                                   Device device, boolean permission) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface cdc = new UsbInterface(0, 0, "CDC", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        cdc.setEndpoints(new Parcelable[] { in, out });
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new Parcelable[] { cdc });
        UsbDevice usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/" + name, vendorId, productId,
                UsbConstants.USB_CLASS_COMM, 0, 0, "stand-in", name, "1.0",
                new UsbConfiguration[] { configuration }, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return name;
                    }
                });
        Wire wire = new Wire(device);
        WIRES.put(in, wire);
        WIRES.put(out, wire);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbDevice, permission);
        return usbDevice;
    }

    /** Pulls the cable: the device leaves the UsbManager and its transfers fail from then on. */
    public static void detach(Context context, UsbDevice device) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        UsbInterface cdc = device.getInterface(0);
        for (int i = 0; i < cdc.getEndpointCount(); i++) {
            WIRES.remove(cdc.getEndpoint(i));
        }
    }

    /** A printer's USB side: frames may arrive split over transfers. */
    public static Device printer(CardPrinter printer) {
        CardPrinter.FrameAssembler assembler = new CardPrinter.FrameAssembler();
        return data -> {
            ByteArrayOutputStream replies = new ByteArrayOutputStream();
            for (byte[] frame : assembler.add(data)) {
                byte[] reply = printer.answer(frame);
                replies.write(reply, 0, reply.length);
            }
            return replies.toByteArray();
        };
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        Wire wire = WIRES.get(endpoint);
        if (wire == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            byte[] answer = wire.device.fromHost(Arrays.copyOfRange(buffer, offset, offset + length));
            synchronized (wire) {
                wire.toHost.write(answer, 0, answer.length);
                wire.notifyAll();
            }
            return length;
        }
        long deadline = System.currentTimeMillis() + Math.max(timeout, 1);
        synchronized (wire) {
            while (wire.toHost.size() == 0) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return -1;
                }
                try {
                    wire.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return -1;
                }
            }
            byte[] waiting = wire.toHost.toByteArray();
            int count = Math.min(length, waiting.length);
            System.arraycopy(waiting, 0, buffer, offset, count);
            wire.toHost.reset();
            wire.toHost.write(waiting, count, waiting.length - count);
            return count;
        }
    }
}
