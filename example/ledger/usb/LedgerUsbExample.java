// Plays the Flutter app around the plugin: the engine that joins it, the Android system that plugs
// a Ledger stand-in in and out, and the Dart side that calls each method on the plugin's channel.
package ledger.usb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import ledger.usb.device.EchoLedgerDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LedgerUsbExample {

    final Application app = RuntimeEnvironment.getApplication();
    final BinaryMessenger messenger = new BinaryMessenger();
    final FlutterPlugin.FlutterPluginBinding engine = new FlutterPlugin.FlutterPluginBinding(app, messenger);
    final LedgerUsbPlugin plugin = new LedgerUsbPlugin();
    /** What the plugin invoked on the Dart side. */
    final List<String> dartCalls = new ArrayList<>();

    @Test
    public void run() {
        // Product id 0x1011 makes the device path end in 4113; vendor id 11415 is also the default
        // that openDevice asks for below.
        UsbDevice ledger = EchoLedgerDevice.create(11415, 0x1011, "Nano S");
        start();
        // Plugged without permission, so openDevice has to ask for it and cannot answer before
        // answerPermission runs.
        plug(ledger, false);
        call("getPlatformVersion", null);
        call("getDeviceList", null);
        // The system property vendorId can pick another vendor; if no plugged device has it,
        // openDevice answers an error and the permission step is skipped.
        Answer opened = call("openDevice", Map.of("vendorId", Integer.getInteger("vendorId", 11415)));
        // No text means openDevice still waits on permission, which costs call its full five
        // seconds; the later answer fills this same Answer.
        if (opened.text == null) {
            // The property grant grants permission unless it is exactly "false".
            answerPermission(ledger, !"false".equals(System.getProperty("grant")));
        }
        // Without a map from openDevice, uid is the string "null", and exchange and closeDevice
        // are then refused as an unknown id.
        String uid = String.valueOf(opened.value instanceof Map ? ((Map<?, ?>) opened.value).get("id") : null);
        // The property apdu lists hex APDUs split by commas; each is exchanged in turn.
        for (String apdu : System.getProperty("apdu", "e0c4000000").split(",")) {
            call("exchange", Map.of("uid", uid, "value", apdu));
        }
        call("closeDevice", Map.of("uid", uid));
        unplug(ledger);
    }

    void start() {
        // Records every call the plugin invokes on Dart, such as onConnect and onDisconnect, for
        // checking afterwards.
        messenger.setDartListener((channel, call) -> {
            dartCalls.add(call.method + " " + call.arguments);
            System.out.println("<- " + call.method + " " + call.arguments);
        });
        plugin.onAttachedToEngine(engine);
        // setup takes the Activity through create, start and resume; the session posts its
        // exchange answers to this Activity's UI thread.
        plugin.onAttachedToActivity(new ActivityPluginBinding(Robolectric.buildActivity(Activity.class).setup().get()));
    }

    void plug(UsbDevice device, boolean permission) {
        // From here on Robolectric's UsbManager lists the device with the given permission;
        // plugging a known device again updates that permission.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permission);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), device);
    }

    void unplug(UsbDevice device) {
        shadowOf(app.getSystemService(UsbManager.class)).removeUsbDevice(device);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED), device);
    }

    /** The user's answer to the plugin's permission request. */
    void answerPermission(UsbDevice device, boolean granted) {
        // The action has to be the one the plugin's permission receiver listens for.
        broadcast(new Intent("com.ledgerwallet.hid.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted), device);
    }

    private void broadcast(Intent intent, UsbDevice device) {
        app.sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, device));
        // Idling runs the queued broadcast, so the receivers have acted when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Dart's call; an answer posted from the session's worker is awaited for five seconds at most. */
    Answer call(String method, Object arguments) {
        Answer answer = new Answer(method);
        messenger.send("com.bullapp.ledgerusb.ledger_usb/methods", new MethodCall(method, arguments), answer);
        // Idling runs answers the worker posted to the main looper, and yielding lets the worker
        // go on; if five seconds pass first, text stays null.
        for (long end = System.currentTimeMillis() + 5000; answer.text == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return answer;
    }

    /** Keeps and prints the answer: "method -> value", "-> error code: message" or "-> not implemented". */
    static final class Answer implements MethodChannel.Result {
        final String method;
        String text;
        Object value;

        Answer(String method) {
            this.method = method;
        }

        private void answer(String outcome) {
            text = method + " -> " + outcome;
            System.out.println(text);
        }

        @Override
        public void success(Object result) {
            // Only success sets value; an error or not implemented leaves it null.
            value = result;
            answer(String.valueOf(result));
        }

        @Override
        public void error(String code, String message, Object details) {
            answer("error " + code + ": " + message);
        }

        @Override
        public void notImplemented() {
            answer("not implemented");
        }
    }
}
