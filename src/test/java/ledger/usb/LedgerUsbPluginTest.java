/*
 * Checks the plugin end to end through LedgerUsbExample. JUnit builds a new instance per test, so
 * each test gets a fresh host, messenger and plugin, attached to engine and Activity before it
 * runs. Tests plug echo devices in, call methods as Dart would and compare the answer text, the
 * events sent to Dart and the reports the device was sent.
 */
package ledger.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.usb.UsbDevice;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import ledger.usb.device.EchoLedgerDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LedgerUsbPluginTest {

    private final LedgerUsbExample host = new LedgerUsbExample();
    private final UsbDevice ledger = EchoLedgerDevice.create(11415, 1, "Nano X");
    private final UsbDevice other = EchoLedgerDevice.create(1234, 2, "Other");

    @Before
    public void start() {
        host.start();
    }

    private String open() {
        // Assumes a plugged device whose permission is held, so the answer and its map are there
        // when call returns.
        return (String) ((Map<?, ?>) host.call("openDevice", Map.of("vendorId", 11415)).value).get("id");
    }

    @Test
    public void answersPlatformVersionAndNotImplemented() {
        assertEquals("getPlatformVersion -> Android 15", host.call("getPlatformVersion", null).text);
        // A method the plugin does not know answers not implemented.
        assertEquals("reboot -> not implemented", host.call("reboot", null).text);
    }

    @Test
    public void listsAndReportsOnlyLedgerDevices() {
        // Detaching and reattaching for a config change first shows that events still reach Dart
        // afterwards.
        host.plugin.onDetachedFromActivityForConfigChanges();
        host.plugin.onReattachedToActivityForConfigChanges(new ActivityPluginBinding(new Activity()));
        host.plug(other, true);
        host.plug(ledger, true);
        // Only the device with vendor id 11415 is listed, seen by its product id 1.
        assertEquals(List.of(1), ((List<?>) host.call("getDeviceList", null).value).stream()
                .map(device -> ((Map<?, ?>) device).get("productId")).toList());
        host.unplug(other);
        host.unplug(ledger);
        // The other device yields no event; only the ledger's onConnect and onDisconnect are
        // recorded.
        assertEquals(2, host.dartCalls.size());
        assertTrue(host.dartCalls.get(0).startsWith("onConnect {") && host.dartCalls.get(0).contains("productName=Nano X"));
        assertTrue(host.dartCalls.get(1).startsWith("onDisconnect {") && host.dartCalls.get(1).contains("vendorId=11415"));
    }

    @Test
    public void opensWithPermissionHeldGrantedOrDenied() {
        // Nothing is plugged yet, so no device with this vendor is found.
        assertEquals("openDevice -> error openDevice: device not found", host.call("openDevice", Map.of("vendorId", 11415)).text);
        host.plug(ledger, true);
        assertEquals(36, open().length());

        // Plugging the known device again with false takes its permission away, so openDevice
        // waits and call returns after five seconds with no text.
        host.plug(ledger, false);
        LedgerUsbExample.Answer granted = host.call("openDevice", Map.of("vendorId", 11415));
        assertNull(granted.text);
        host.answerPermission(ledger, true);
        // The grant answers the same pending Answer.
        assertTrue(((Map<?, ?>) granted.value).containsKey("id"));

        LedgerUsbExample.Answer denied = host.call("openDevice", Map.of("vendorId", 11415));
        host.answerPermission(ledger, false);
        // The path ends in 1 because EchoLedgerDevice builds it from the product id.
        assertEquals("openDevice -> error registerBroadcastReceiver: Permission denied by user for device /dev/bus/usb/001/1", denied.text);
    }

    @Test
    public void exchangesApdusInHidReportsAndCloses() {
        host.plug(ledger, true);
        String uid = open();
        // WRITTEN is static and shared by all tests and devices, so it is emptied before counting.
        EchoLedgerDevice.WRITTEN.clear();
        String shortApdu = "e0c4000000";
        String longApdu = "ab".repeat(150);
        // Spaces and upper-case digits are accepted; the echoed reply comes back lowercase and
        // without spaces.
        assertEquals("exchange -> " + shortApdu, host.call("exchange", Map.of("uid", uid, "value", "E0 C4 00 00 00")).text);
        assertEquals("exchange -> " + longApdu, host.call("exchange", Map.of("uid", uid, "value", longApdu)).text);

        List<byte[]> reports = EchoLedgerDevice.WRITTEN;
        // The 5-byte APDU fits one report; the 150-byte one, 152 bytes with its length, needs
        // three.
        assertEquals(4, reports.size());
        assertEquals(64, reports.get(0).length);
        // Header 1 1 5, sequence 0 0, length 0 5, the APDU, then zero padding.
        assertArrayEquals(new byte[] {1, 1, 5, 0, 0, 0, 5, (byte) 0xe0, (byte) 0xc4, 0, 0, 0, 0}, Arrays.copyOf(reports.get(0), 13));
        assertArrayEquals(new byte[] {1, 1, 5, 0, 0, 0, (byte) 150, (byte) 0xab}, Arrays.copyOf(reports.get(1), 8));
        assertArrayEquals(new byte[] {1, 1, 5, 0, 2, (byte) 0xab}, Arrays.copyOf(reports.get(3), 6));
        // The third report holds 34 data bytes at 5 to 38, so byte 39 is padding.
        assertArrayEquals(new byte[] {(byte) 0xab, 0}, Arrays.copyOfRange(reports.get(3), 38, 40));
        assertEquals("closeDevice -> null", host.call("closeDevice", Map.of("uid", uid)).text);
    }

    @Test
    public void refusesUnknownSessionIds() {
        assertEquals("exchange -> error exchange: No device opened for the id 'nope'", host.call("exchange", Map.of("uid", "nope", "value", "00")).text);
        assertEquals("closeDevice -> error closeDevice: No device opened for the id 'nope'", host.call("closeDevice", Map.of("uid", "nope")).text);
    }

    @Test
    public void readsHexPairsAndRefusesCutPairs() {
        // Spaces may fall between pairs; a lone digit, at the end or split by a space, gives null.
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, LedgerUsbPlugin.hexToBytes("0a ff"));
        assertNull(LedgerUsbPlugin.hexToBytes("0a f"));
        assertNull(LedgerUsbPlugin.hexToBytes("0 a"));
    }

    @Test
    public void takesNoCallsAfterDetachingFromEngine() {
        LedgerUsbPlugin withoutActivity = new LedgerUsbPlugin();
        withoutActivity.onAttachedToEngine(host.engine);
        withoutActivity.onDetachedFromEngine(host.engine);
        // With the host's plugin detached as well, no handler is left on the channel, so the call
        // is not implemented.
        host.plugin.onDetachedFromEngine(host.engine);
        assertEquals("getPlatformVersion -> not implemented", host.call("getPlatformVersion", null).text);
    }
}
