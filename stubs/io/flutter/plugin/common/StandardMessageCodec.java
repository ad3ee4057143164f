// Stand-in for Flutter's StandardMessageCodec. Values pass between the platform and the Dart side
// as plain Java objects here, so there is nothing to encode.
package io.flutter.plugin.common;

public final class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    private StandardMessageCodec() {}
}
