// Stand-in for the Flutter engine's method call: `a` is the method name, `a(key)` an argument.
package x9

class o_2(@JvmField val a: String, private val arguments: Map<String, Any?>?) {
    fun a(key: String): Any? = arguments?.get(key)
}
