/*
 * Talks to one opened USB device in framed HID reports. setEnabled(true) has to come first: it
 * opens the device, claims interface 0 and keeps the connection and the IN and OUT endpoints in
 * fields that transfers on the worker thread later read. exchange hands each APDU to one worker
 * thread, so exchanges run one at a time in the order called. transfer frames the APDU, writes it
 * and reads the reply, which exchange posts as hex to the Activity's UI thread. close disables the
 * device and shuts the worker down.
 */
package ledger.usb.session;

import android.app.Activity;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An open Ledger device, spoken to in 64-byte HID reports: each starts with the channel 0x0101, the
 * tag 0x05 and a sequence index; the first of a message then gives the message's length.
 */
public class UsbSession {

    private static final int REPORT_SIZE = 64;
    private static final int HEADER_SIZE = 5;
    /**
     * Applies to each single report written or read, not to a whole exchange.
     */
    private static final int TIMEOUT_MS = 2000;

    private final UsbManager manager;
    private final UsbDevice device;
    private final Activity activity;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private UsbDeviceConnection connection;
    private UsbInterface hidInterface;
    private UsbEndpoint in;
    private UsbEndpoint out;

    public UsbSession(UsbManager manager, UsbDevice device, Activity activity) {
        this.manager = manager;
        this.device = device;
        this.activity = activity;
    }

    /**
     * Enabling opens the device and claims its HID interface, or throws; disabling closes it.
     */
    public void setEnabled(boolean enabled) {
        if (enabled) {
            // Interface 0 is the one claimed and searched for endpoints.
            hidInterface = device.getInterface(0);
            connection = manager.openDevice(device);
            if (connection == null) {
                throw new IllegalStateException("Cannot open device " + device.getDeviceName());
            }
            // Force-claiming detaches any kernel driver bound to the interface; on failure the
            // connection is closed before throwing.
            if (!connection.claimInterface(hidInterface, true)) {
                connection.close();
                throw new IllegalStateException("Cannot claim the interface of device " + device.getDeviceName());
            }
            // Each endpoint goes by its direction alone: if several share one, the last wins, and
            // with none, that field stays null.
            for (int i = 0; i < hidInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = hidInterface.getEndpoint(i);
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
        } else if (connection != null) {
            connection.releaseInterface(hidInterface);
            connection.close();
            connection = null;
        }
    }

    /**
     * Answers on the main thread with the reply as lowercase hex, or with an "exchange" error.
     */
    public void exchange(final byte[] apdu, final MethodChannel.Result result) {
        worker.execute(() -> {
            try {
                // Any exception from transfer, not only IOException, becomes an error with the
                // code "exchange" and the exception's message.
                String reply = toHex(transfer(apdu));
                activity.runOnUiThread(() -> result.success(reply));
            } catch (Exception e) {
                activity.runOnUiThread(() -> result.error("exchange", e.getMessage(), null));
            }
        });
    }

    public void close(final MethodChannel.Result result) {
        setEnabled(false);
        worker.shutdown();
        // Unlike exchange, this answers at once on the calling thread.
        result.success(null);
    }

    private byte[] transfer(byte[] apdu) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        // The message is a 2-byte big-endian length, then the APDU: a 5-byte APDU gives 00 05 and
        // 7 bytes in all.
        message.write(apdu.length >> 8);
        message.write(apdu.length);
        message.write(apdu);
        byte[] data = message.toByteArray();

        byte[] report = new byte[REPORT_SIZE];
        // Each report carries at most 59 bytes after its header, with the sequence big-endian in
        // bytes 3 and 4: a 150-byte APDU makes 152 bytes, sent as 59, 59 and 34 in sequences 0, 1
        // and 2.
        for (int sequence = 0, offset = 0; offset < data.length; sequence++) {
            // Zeroing keeps the last report's padding from holding bytes of the report before it.
            Arrays.fill(report, (byte) 0);
            report[0] = 0x01;
            report[1] = 0x01;
            report[2] = 0x05;
            report[3] = (byte) (sequence >> 8);
            report[4] = (byte) sequence;
            int count = Math.min(data.length - offset, REPORT_SIZE - HEADER_SIZE);
            System.arraycopy(data, offset, report, HEADER_SIZE, count);
            offset += count;
            // A negative count from bulkTransfer means the transfer failed or timed out.
            if (connection.bulkTransfer(out, report, REPORT_SIZE, TIMEOUT_MS) < 0) {
                throw new IOException("Writing to the device failed");
            }
        }

        // The first report of the reply gives its length; reading goes on until that many bytes are in.
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int length = -1;
        do {
            if (connection.bulkTransfer(in, report, REPORT_SIZE, TIMEOUT_MS) < 0) {
                throw new IOException("Reading from the device failed or timed out");
            }
            int start = HEADER_SIZE;
            if (length < 0) {
                // The length sits big-endian in bytes 5 and 6 of the first report only, so that
                // report yields up to 57 bytes and each later one up to 59.
                length = ((report[HEADER_SIZE] & 0xff) << 8) | (report[HEADER_SIZE + 1] & 0xff);
                start += 2;
            }
            // Capping at the bytes still due drops padding: a 150-byte reply takes 57, then 59,
            // then 34 bytes; a zero length reads one report and keeps nothing.
            reply.write(report, start, Math.min(REPORT_SIZE - start, length - reply.size()));
        } while (reply.size() < length);
        return reply.toByteArray();
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02x on a byte prints its unsigned value, so -32 gives e0.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
