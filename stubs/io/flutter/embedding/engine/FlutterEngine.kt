// Stand-in for the Flutter engine: `plugins` is its plug-in registry, which finds a plug-in by its class.
package io.flutter.embedding.engine

class FlutterEngine {
    val plugins = PluginRegistry()

    class PluginRegistry {
        private val plugins = HashMap<Class<*>, Any>()

        fun add(plugin: Any) {
            // Unlike Flutter's registry, add calls no onAttachedToEngine.
            plugins[plugin.javaClass] = plugin
        }

        fun get(pluginClass: Class<*>): Any? = plugins[pluginClass]
    }
}
