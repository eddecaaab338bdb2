// Stands in for a Ledger device, which these machines lack: a USB HID device whose reply to each
// report is the report itself, so that its reply to an APDU is the APDU.
package ledger.usb.device;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class EchoLedgerDevice {

    /** Every report written to any such device, in order. */
    public static final List<byte[]> WRITTEN = new CopyOnWriteArrayList<>();

    /** A device with one HID interface, with an interrupt IN and an interrupt OUT endpoint of 64 bytes. */
    public static UsbDevice create(int vendorId, int productId, String productName) {
        UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 0);
        configuration.setInterfaces(new UsbInterface[] {hid});
        return new UsbDevice.Builder("/dev/bus/usb/001/" + productId, vendorId, productId, 0, 0, 0,
                "Ledger", productName, "1.0", new UsbConfiguration[] {configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /** The connection to the device: each report written to OUT is read back from IN. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        private final LinkedBlockingQueue<byte[]> reports = new LinkedBlockingQueue<>();

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                byte[] report = Arrays.copyOf(buffer, length);
                WRITTEN.add(report);
                reports.add(report);
                return length;
            }
            try {
                byte[] report = reports.poll(timeout, TimeUnit.MILLISECONDS);
                if (report == null) {
                    return -1;
                }
                int count = Math.min(length, report.length);
                System.arraycopy(report, 0, buffer, 0, count);
                return count;
            } catch (InterruptedException e) {
                return -1;
            }
        }
    }
}
