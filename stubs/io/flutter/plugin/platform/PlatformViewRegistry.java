// Stand-in for Flutter's PlatformViewRegistry and the part of its platform views controller that
// Dart drives: Dart asks for a view of a registered type with its creation arguments, and disposes
// it.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) return false;
        factories.put(viewTypeId, factory);
        return true;
    }

    /** Dart's side: a view of viewType, created in context, the activity that shows it. */
    public PlatformView createView(Context context, String viewType, int id, Object args) {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) throw new IllegalStateException("Unregistered view type: " + viewType);
        if (views.containsKey(id)) throw new IllegalStateException("View id in use: " + id);
        PlatformView view = factory.create(context, id, args);
        views.put(id, view);
        return view;
    }

    /** Dart's side: the view leaves the Flutter UI. */
    public void disposeView(int id) {
        PlatformView view = views.remove(id);
        if (view != null) view.dispose();
    }
}
