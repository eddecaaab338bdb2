// Stands in for the Flutter engine's embedding: carries method calls between Dart and the plugins,
// with no codec. Each channel's handler is kept under the channel's name.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private BiConsumer<String, MethodCall> dartListener;

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    void invoke(String channel, MethodCall call) {
        if (dartListener != null) {
            dartListener.accept(channel, call);
        }
    }

    /** Dart's side: a call on a channel with no handler is not implemented. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    /** Dart's side: receives what the plugins invoke on each channel. */
    public void setDartListener(BiConsumer<String, MethodCall> listener) {
        dartListener = listener;
    }
}
