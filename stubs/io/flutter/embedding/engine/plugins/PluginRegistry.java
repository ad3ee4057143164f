// Stand-in for Flutter's engine PluginRegistry: where an app adds its plug-ins to an engine.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
