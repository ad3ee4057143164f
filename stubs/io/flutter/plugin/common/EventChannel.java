// Stand-in for Flutter's EventChannel: a stream of events from the platform to Dart.
package io.flutter.plugin.common;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Dart's listen and cancel on this channel reach handler; null stops them. */
    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /**
     * Flutter's EventSink also has error and endOfStream; this stub has only success.
     */
    public interface EventSink {
        void success(Object event);
    }
}
