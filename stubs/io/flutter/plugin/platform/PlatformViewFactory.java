// Stand-in for Flutter's PlatformViewFactory: creates the platform views of one view type.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.StandardMessageCodec;

public abstract class PlatformViewFactory {
    /** Creation arguments arrive as plain Java objects, so the codec is not used. */
    public PlatformViewFactory(StandardMessageCodec createArgsCodec) {}

    public abstract PlatformView create(Context context, int viewId, Object args);
}
