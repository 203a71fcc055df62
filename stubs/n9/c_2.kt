// Stand-in for the Flutter engine: `d` is its plug-in registry, whose `c` maps a plug-in's class to the plug-in.
package n9

class c_2 {
    @JvmField
    val d = PluginRegistry()

    class PluginRegistry {
        @JvmField
        val c = HashMap<Class<*>, Any>()
    }
}
