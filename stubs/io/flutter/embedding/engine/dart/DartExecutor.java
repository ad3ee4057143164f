// Stand-in for Flutter's DartExecutor, whose messenger carries an engine's channels. No Dart code
// runs here: the Dart side of each channel is driven through the methods below, by the examples and
// tests that play the app's Dart half.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, Object> platformHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) platformHandlers.remove(channel);
        else platformHandlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
        if (handler != null) handler.onMethodCall(call, reply != null ? reply : IGNORED);
        else if (reply != null) reply.notImplemented();
    }

    /** Dart's invokeMethod: the platform's answer comes back through result. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        Object handler = platformHandlers.get(channel);
        // With no platform handler, Dart sees a missing plug-in.
        if (handler instanceof MethodChannel.MethodCallHandler) {
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), result);
        } else {
            result.notImplemented();
        }
    }

    /** Dart's setMethodCallHandler: the platform's invokeMethod calls on channel reach handler. */
    public void setDartMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** Dart's receiveBroadcastStream().listen: the platform's events reach events. */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        Object handler = platformHandlers.get(channel);
        if (handler instanceof EventChannel.StreamHandler) {
            ((EventChannel.StreamHandler) handler).onListen(arguments, events);
        }
    }

    /** Dart cancels its subscription to channel. */
    public void cancel(String channel, Object arguments) {
        Object handler = platformHandlers.get(channel);
        if (handler instanceof EventChannel.StreamHandler) {
            ((EventChannel.StreamHandler) handler).onCancel(arguments);
        }
    }

    private static final MethodChannel.Result IGNORED = new MethodChannel.Result() {
        @Override
        public void success(Object result) {}

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {}

        @Override
        public void notImplemented() {}
    };
}
