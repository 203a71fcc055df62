// Stand-in for the Flutter engine's method call: `method` is the method name, `argument(key)` an argument.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, private val arguments: Map<String, Any?>?) {
    fun argument(key: String): Any? = arguments?.get(key)
}
