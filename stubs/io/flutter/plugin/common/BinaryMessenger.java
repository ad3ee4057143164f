// Stand-in for Flutter's BinaryMessenger. No Dart VM runs here: calls, replies and events pass
// between the platform channels and the Dart side (DartExecutor) as plain Java objects.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets the platform side of a channel, a MethodCallHandler or a StreamHandler; null clears it. */
    void setMessageHandler(String channel, Object handler);

    /** Delivers a platform call to the handler that Dart set on the channel; reply may be null. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);
}
