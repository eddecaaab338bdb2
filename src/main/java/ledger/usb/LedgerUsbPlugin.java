/*
 * Bridges a Flutter method channel to Android's USB host API: it lists attached devices filtered
 * by vendor id, opens a device into a session stored under a random UUID string, forwards
 * hex-encoded data to that session's exchange, and closes sessions. When a device lacks
 * permission, it asks the system through a pending broadcast, and a one-shot receiver completes
 * the waiting Flutter result once the user answers. Attach and detach broadcasts are pushed back
 * to Dart as onConnect and onDisconnect calls. setup runs when the plugin attaches to an activity
 * and relies on the engine binding that onAttachedToEngine stored first.
 */
package ledger.usb;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import ledger.usb.session.UsbSession;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LedgerUsbPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler, PluginRegistry.RequestPermissionsResultListener {

    private static final String TAG = "LedgerUsbPlugin";

    /**
     * Only setup synchronizes on this lock; the sessions map and the other fields are read and
     * written without it.
     */
    private final Object lock = new Object();

    private MethodChannel channel;
    private Activity activity;
    private Context context;
    private BroadcastReceiver connectionReceiver;

    /**
     * Keys are the UUID strings returned to Dart as "id"; exchange and closeDevice look sessions
     * up by their "uid" argument, and closeDevice removes the entry.
     */
    private final HashMap<String, UsbSession> sessions = new HashMap<>();
    private FlutterPlugin.FlutterPluginBinding flutterBinding;
    private ActivityPluginBinding activityBinding;

    /**
     * Returns the first match in the device map's iteration order, so with two devices of the same
     * vendor this code does not fix which one is chosen; returns null when none match.
     */
    private static UsbDevice findDeviceByVendorId(int vendorId, UsbManager manager) {
        for (UsbDevice d : manager.getDeviceList().values()) {
            if (d.getVendorId() == vendorId) {
                return d;
            }
        }

        return null;
    }

    private UsbManager getUsbManager() {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * These keys form the per-device map Dart receives from getDeviceList and from the onConnect
     * and onDisconnect callbacks.
     */
    private Map<String, Object> deviceToMap(UsbDevice device) {
        Map<String, Object> deviceObj = new HashMap<>();
        deviceObj.put("name", device.getDeviceName());
        deviceObj.put("deviceId", device.getDeviceId());
        deviceObj.put("productId", device.getProductId());
        deviceObj.put("vendorId", device.getVendorId());
        deviceObj.put("productName", getDeviceProductName(device));

        return deviceObj;
    }

    /**
     * Each call creates and enables a new session under a fresh UUID, so opening the same device
     * twice yields two ids; the response map holds only the "id" key.
     */
    private Map<String, String> openSession(UsbManager manager, UsbDevice device) {
        UsbSession session = new UsbSession(manager, device, activity);
        session.setEnabled(true);

        String sessionId = UUID.randomUUID().toString();
        Map<String, String> response = new HashMap<>();
        sessions.put(sessionId, session);
        response.put("id", sessionId);

        return response;
    }

    private void unregisterReceiver(BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    /**
     * The receiver is registered before requestPermission so the system's answer cannot arrive
     * unheard. On Android 12 and later the pending intent must declare its mutability, and
     * FLAG_MUTABLE lets the system add the device and granted extras. The intent is limited to
     * this app's package.
     */
    private void requestUsbPermission(UsbManager manager, UsbDevice device, final MethodChannel.Result result) {
        try {
            String ACTION_USB_PERMISSION = "com.ledgerwallet.hid.USB_PERMISSION";
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(
                    ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);

            registerPermissionReceiver(result);

            manager.requestPermission(device, permissionIntent);
        } catch (Exception e) {
            result.error("requestUsbPermission", e.getMessage(), e);
        }
    }

    /**
     * registrar is null on the V2 path, where activityBinding supplies the permissions listener
     * instead.
     */
    private void setup(final BinaryMessenger messenger, final Application application, final Activity activity, final PluginRegistry.Registrar registrar, final ActivityPluginBinding activityBinding) {
        synchronized (lock) {
            Log.i(TAG, "setup LedgerUsbPlugin");
            this.activity = activity;
            this.context = application;
            channel = new MethodChannel(messenger, "com.bullapp.ledgerusb.ledger_usb/methods");
            channel.setMethodCallHandler(this);
            if (registrar != null) {
                // V1 embedding setup for activity listeners.
                registrar.addRequestPermissionsResultListener(this);
            } else {
                // V2 embedding setup for activity listeners.
                activityBinding.addRequestPermissionsResultListener(this);
            }
            // Every setup registers a new connection receiver; onDetachedFromActivity unregisters
            // it, so matched attach and detach calls leave one receiver active.
            registerConnectionReceiver();
        }
    }

    /**
     * Always completes with a list, which is empty when no device carries the expected vendor id.
     */
    private void listDevices(final MethodChannel.Result result) {
        HashMap<String, UsbDevice> deviceList = getUsbManager().getDeviceList();
        List<Map<String, Object>> deviceObjs = new ArrayList<>();
        for (String deviceName : deviceList.keySet()) {
            UsbDevice device = deviceList.get(deviceName);
            // only Ledger devices (vendor id 11415)
            if (device.getVendorId() != 11415) {
                continue;
            }

            deviceObjs.add(deviceToMap(device));
        }

        result.success(deviceObjs);
    }

    /**
     * Non-hex characters are skipped, so separators between pairs are ignored, while a hex
     * character always consumes itself and the next character as one byte. For example, "0a ff"
     * gives bytes 0x0A and 0xFF. "0G" fails in Integer.valueOf, and a trailing lone digit fails in
     * charAt; both return null. A null string throws before the try, and exchange reports that as
     * an error.
     */
    public static byte[] hexToBytes(String hexString) {
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        for (int i = 0; i < hexString.length(); i++) {
            char c = hexString.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f')) {
                try {
                    String substr = "" + hexString.charAt(i) + hexString.charAt(i + 1);
                    int value = Integer.valueOf(substr, 16);
                    res.write(value);
                    i++;
                } catch (Exception e) {
                    return null;
                }
            }
        }

        return res.toByteArray();
    }

    /**
     * getProductName exists only from API 21, so older systems fall back to the device path name.
     */
    private String getDeviceProductName(UsbDevice device) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return device.getProductName();
        else
            return device.getDeviceName();
    }

    private void registerConnectionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any action other than attach is treated as a disconnect; the filter admits only
                // these two.
                String callbackName = intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                        ? "onConnect"
                        : "onDisconnect";

                // "device" is the same key as UsbManager.EXTRA_DEVICE.
                UsbDevice device = (UsbDevice) intent.getExtras().get("device");
                if (device.getVendorId() != 11415) {
                    return;
                }

                if (channel != null) {
                    channel.invokeMethod(callbackName, deviceToMap(device));
                }
            }
        };

        context.registerReceiver(connectionReceiver, filter);
    }
    /**
     * The session receives the Flutter result and is responsible for completing it; an unknown uid
     * completes it here with an "exchange" error instead.
     */
    private void exchange(final MethodCall call, final MethodChannel.Result result) {
        try {
            String sessionId = call.argument("uid");
            String value = call.argument("value");
            UsbSession session = sessions.get(sessionId);
            if (session == null) {
                throw new Exception(String.format("No device opened for the id '%s'", sessionId));
            }

            session.exchange(hexToBytes(value), result);
        } catch (Exception e) {
            e.printStackTrace();
            result.error("exchange", e.getMessage(), e);
        }
    }

    /**
     * The captured result is the one openDevice left pending, so this receiver is the only place
     * it gets completed on the permission path. Granted permission answers with the new session's
     * id map; denial answers with an error naming the device.
     */
    private void registerPermissionReceiver(final MethodChannel.Result result) {
        String ACTION_USB_PERMISSION = "com.ledgerwallet.hid.USB_PERMISSION";
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_USB_PERMISSION.equals(action)) {
                    // Locks on the receiver instance itself, not on the plugin's lock.
                    synchronized (this) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            UsbManager manager = getUsbManager();
                            try {
                                Map<String, String> response = openSession(manager, device);
                                result.success(response);
                            } catch (Exception e) {
                                result.error("registerBroadcastReceiver", e.getMessage(), e);
                            }
                        } else {
                            Exception e = new Exception(String.format("Permission denied by user for device %s", device.getDeviceName()));
                            result.error("registerBroadcastReceiver", e.getMessage(), e);
                        }
                    }
                }

                // Unregisters after the first broadcast, whatever its action, making the receiver
                // one-shot for a single permission request.
                unregisterReceiver(this);
            }
        };

        // On Android 13 and later the not-exported flag keeps this receiver from accepting
        // broadcasts from other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(receiver, filter);
    }

    private void openDevice(final MethodCall call, final MethodChannel.Result result) {
        try {
            // Unboxing a missing vendorId argument throws, and the catch below turns that into an
            // "openDevice" error.
            int vendorId = call.argument("vendorId");
            UsbManager manager = getUsbManager();
            UsbDevice device = findDeviceByVendorId(vendorId, manager);

            if (device == null) {
                throw new Exception("device not found");
            }

            // With permission already held, the session opens immediately; otherwise the result
            // stays pending until the permission broadcast arrives.
            if (manager.hasPermission(device)) {
                result.success(openSession(manager, device));
            } else {
                requestUsbPermission(manager, device, result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.error("openDevice", e.getMessage(), e);
        }
    }

    public void closeDevice(final MethodCall call, final MethodChannel.Result result) {
        try {
            String sessionId = call.argument("uid");
            // The session is removed before close runs, so its id is invalid afterwards even if
            // closing fails.
            UsbSession session = sessions.remove(sessionId);
            if (session == null) {
                throw new Exception(String.format("No device opened for the id '%s'", sessionId));
            }

            session.close(result);
        } catch (Exception e) {
            e.printStackTrace();
            result.error("closeDevice", e.getMessage(), e);
        }
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        this.activityBinding = binding;
        // Passing a null registrar selects the V2 listener setup. Casting the application context
        // assumes onAttachedToEngine has already stored flutterBinding.
        setup(
                flutterBinding.getBinaryMessenger(),
                (Application) flutterBinding.getApplicationContext(),
                activityBinding.getActivity(),
                null,
                activityBinding);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A configuration change is handled as a full detach followed by a fresh attach, which
        // re-registers the receiver and builds a new channel.
        this.onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        this.onAttachedToActivity(binding);
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        this.flutterBinding = flutterPluginBinding;

    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Only the handler is cleared; the channel object stays referenced.
        if (channel != null)
            channel.setMethodCallHandler(null);
        this.flutterBinding = null;

    }

    @Override
    public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
        Log.i(TAG, "onMethodCall: " + call.method);
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + android.os.Build.VERSION.RELEASE);
        } else if (call.method.equals("getDeviceList")) {
            listDevices(result);
        } else if (call.method.equals("openDevice")) {
            openDevice(call, result);
        } else if (call.method.equals("exchange")) {
            exchange(call, result);
        } else if (call.method.equals("closeDevice")) {
            closeDevice(call, result);
        } else {
            // Any method name not listed above gets notImplemented, so Dart sees a missing-plugin
            // error.
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromActivity() {
        // Open sessions are left in the map; only the receiver and the permissions listener are
        // released here.
        unregisterReceiver(connectionReceiver);
        activityBinding.removeRequestPermissionsResultListener(this);
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // USB access goes through the broadcast flow above, so runtime permission results are
        // never consumed and stay with other listeners.
        return false;
    }
}
